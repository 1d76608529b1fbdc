package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in of the host platform's SDK marker annotation. */
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {
}
