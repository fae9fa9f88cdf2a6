package com.renrilin.featuretoggle;

import com.renrilin.core.CommandException;

/**
 * Thrown when an attempt is made to execute a command for a disabled feature.
 */
public class FeatureToggleDisabledException extends CommandException {
    private static final long serialVersionUID = 4859919215058942147L;

    /**
     * Instantiates a new feature toggle disabled exception.
     *
     * @param cmdClass the cmd class
     */
    public FeatureToggleDisabledException(final Class<?> cmdClass) {
        // Only the simple class name fills the {} placeholder. A null cmdClass throws
        // NullPointerException here.
        super(CommandException.Error.SYSTEM, "Attempt to run {} for a disabled feature toggle.", cmdClass.getSimpleName());
    }
}
