/*
 * Stand-in for androidx.annotation.h0, the annotation the voice-room id classes put on their text
 * and on user ids; it only marks (the rest of androidx.annotation is the real library).
 */
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface h0 {
}
