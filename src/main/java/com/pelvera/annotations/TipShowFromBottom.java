/*
 * A class-level flag kept at run time for reflection; the bare annotation means true, so false
 * must be written explicitly.
 */
package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Shows the auto tip from the bottom in the annotated activity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TipShowFromBottom {
    boolean value() default true;
}
