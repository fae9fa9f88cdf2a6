package com.renrilin.perm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a permission enum with the side it applies to; read by LangUtils.getScope.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface C42Scope {

	public enum Scope {
		BOTH, CPC
	}

	Scope value();
}
