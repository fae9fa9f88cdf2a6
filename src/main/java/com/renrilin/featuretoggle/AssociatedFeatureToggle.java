package com.renrilin.featuretoggle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to declare the associated FeatureToggle of a Java type.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssociatedFeatureToggle {

    /**
     * The FeatureToggle associated with the annotated Java type.
     *
     * @return FeatureToggle enum
     */
    public FeatureToggle value();

}
