package com.renrilin.licensedfeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to denote code that is only applicable as long as one or more of the
 * specified features exist for an organization.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Inherited
public @interface AssociatedLicensedFeatureAny
{
    /**
     * Return the licensed features
     */
    LicensedFeature[] value();
}
