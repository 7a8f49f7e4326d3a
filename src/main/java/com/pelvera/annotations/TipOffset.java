/*
 * A class-level integer setting kept at run time and read by reflection; it has no default, so
 * every use must state the pixel count.
 */
package com.pelvera.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The auto tip offset in pixels for the annotated activity.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TipOffset {
    int value();
}
