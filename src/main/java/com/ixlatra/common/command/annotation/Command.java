/*
 * Runtime-retained annotation for fields that carries a visibility flag, a class, an optional
 * implementation string (empty by default) and alias names (none by default).
 */
package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Command {

    boolean visible();

    Class cls();

    String impl() default "";

    String[] aliases() default {};
}
