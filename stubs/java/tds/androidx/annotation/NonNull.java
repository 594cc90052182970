/*
 * Stand-in for the repackaged AndroidX annotation tds.androidx.annotation.NonNull (not served):
 * marks a value that is never null.
 */
package tds.androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
