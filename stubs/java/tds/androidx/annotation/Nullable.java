/*
 * Stand-in for the repackaged AndroidX annotation tds.androidx.annotation.Nullable (not served):
 * marks a value that may be null.
 */
package tds.androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
