package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a permission enum with where it is synced to; read by LangUtils.getSync and
 * getSyncSubstitute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42PermissionSync {

	public enum Destination {
		LIMITED, FULL
	}

	Destination value();

	String substitution() default "";
}
