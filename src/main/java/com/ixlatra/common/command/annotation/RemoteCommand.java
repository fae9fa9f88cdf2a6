package com.ixlatra.common.command.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A command whose implementation is named by class name (impl) and loaded when it runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RemoteCommand {

    boolean visible();

    String impl();

    String[] aliases() default {};
}
