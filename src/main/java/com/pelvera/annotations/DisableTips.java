/*
 * A class-level marker kept at run time so reflection can read it; when written with no value it
 * means true.
 */
package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Turns auto tips off for the annotated activity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisableTips {
    boolean value() default true;
}
