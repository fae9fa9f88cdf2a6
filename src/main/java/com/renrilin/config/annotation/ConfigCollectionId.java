package com.renrilin.config.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The XML names of a ConfigMap field: the collection element, each entry's element, and the child
 * element holding an entry's key when the entry has no id attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigCollectionId {

	String id();

	String childId();

	String alternativeItemId() default "";
}
