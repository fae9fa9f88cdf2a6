package com.renrilin.licensedfeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Use this annotation to declare the associated LicensedFeature of a Java type or method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({
        // Java applies @Inherited only to class annotations. Method annotations and annotations on
        // interfaces do not pass to subclasses or implementors.
        ElementType.TYPE,
        ElementType.METHOD
})
@Inherited
public @interface AssociatedLicensedFeature {
    /**
     * The LicensedFeature associated with the annotated Java type or method
     * 
     * @return LicensedFeature enum
     */
    public LicensedFeature value();
}
