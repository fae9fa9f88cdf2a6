package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;

/**
 * getAnnotation returns null when absent. An annotation must have runtime retention to be found.
 */
public class AnnotationFinder<T extends Class> extends ClassFinder {

    protected T annotation = null;

    /**
     * Constructs a new annotation finder with no path filter.
     */
    public AnnotationFinder(T annotation) {
        this(annotation, null);

    }

    /**
     * Constructs a new annotation finder with the given filter.
     */
    public AnnotationFinder(T annotation, String pathFilter) {
        // Rejecting null here means isMatch never passes null to getAnnotation.
        if (annotation == null) {
            throw new DebugRuntimeException("Invalid parameter; annotation is null");
        }
        this.annotation = annotation;
        // null means no path filter.
        this.pathFilter = pathFilter;

    }

    /**
     * Returns true if the class uses the annotation.
     */
    public boolean isMatch(Class c) {
        return c.getAnnotation(annotation) != null;
    }
}
