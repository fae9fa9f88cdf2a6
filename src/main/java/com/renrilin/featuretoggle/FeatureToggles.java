package com.renrilin.featuretoggle;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Set;

/**
 * Methods for disabling and enabling features, as identified by their associated FeatureToggle values, and querying for
 * a feature's enablement status.
 *
 */
public class FeatureToggles {

    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(FeatureToggles.class, "Feature:: ");

    /**
     * hide the default constructor for this "utility" class
     */
    private FeatureToggles() {
    }

    /**
     * One static set shared by the whole JVM. Any toggle not listed is enabled, and the
     * package-private mutators below change the result for every caller.
     */
    private static final EnumSet<FeatureToggle> disabledFeatures = EnumSet.of(
        FeatureToggle.TIERED_LICENSE_BUSINESS,
        FeatureToggle.TEST_FEATURE_TOGGLE);

    /**
     * Returns true if the given feature-identifying FeatureToggle is enabled (i.e., is NOT in the disabledFeatures set)
     *
     * @param feature a feature-identifying FeatureToggle
     * @return true or false
     */
    public static boolean isEnabled(final FeatureToggle feature) {
        Preconditions.checkNotNull(feature);

        // A newly added FeatureToggle constant counts as enabled unless it is put in this set.
        return !disabledFeatures.contains(feature);
    }

    /**
     * Returns true if the AssociatedFeatureToggle annotation is present, and its referenced FeatureToggle is disabled.
     * Otherwise returns false (for example, if no AssociatedFeatureToggle annotation is present, or if the feature is
     * enabled).
     *
     * @param clz the type being checked
     * @param msg a log message, may be null or empty, explaining what's being checked and why
     * @return true or false
     */
    public static boolean isAssociatedFeatureDisabled(final Class<?> clz, final String msg) {
        // AssociatedFeatureToggle is not @Inherited, so a subclass of an annotated type is covered
        // only if it carries the annotation itself.
        final AssociatedFeatureToggle featureAnnotation = clz.getAnnotation(AssociatedFeatureToggle.class);
        if ((featureAnnotation != null) && !isEnabled(featureAnnotation.value())) {
            // A null msg suppresses the log line; an empty msg still logs.
            if (msg != null) {
                log.debug("{} because its associated feature is disabled (class={}, featureToggle={}).", msg,
                    clz.getSimpleName(), featureAnnotation.value());
            }
            return true;
        }

        return false;
    }

    /**
     * Returns an ImmutableSet of the disabled feature FeatureToggles.
     *
     * @return an ImmutableSet
     */
    public static ImmutableSet<FeatureToggle> getDisabledFeatures() {
        // This is a copy. Callers cannot change the live set through it, and later toggles do not
        // show up in it.
        return ImmutableSet.copyOf(disabledFeatures);
    }

    /**
     * Convenience method for setting the disabledFeatures set to a specific set. Not exposed to clients.
     *
     * @param toggles set of FeatureToggles
     */
    static void setDisabledFeatures(final Set<FeatureToggle> toggles) {
        // If toggles is null, the set is already cleared when addAll throws, which leaves every
        // feature enabled.
        disabledFeatures.clear();
        disabledFeatures.addAll(toggles);
    }

    /**
     * Convenience method for enabling a single feature-identifying FeatureToggle. Result is the given FeatureToggle
     * value removed from the disabledFeatures set.
     *
     * @param feature the feature-identifying FeatureToggle to enable
     */
    static void enable(final FeatureToggle feature) {
        // Removing a feature that is not disabled has no effect.
        disabledFeatures.remove(feature);
    }

    /**
     * Convenience method for disabling a single feature. Result is the given FeatureToggle value added to the
     * disabledFeatures set.
     *
     * @param feature the feature-identifying FeatureToggle to disable
     */
    static void disable(final FeatureToggle feature) {
        disabledFeatures.add(feature);
    }
}
