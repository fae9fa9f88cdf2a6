package com.renrilin.featuretoggle;

/**
 * Feature toggle constants.  Feature toggles enable/disable (temporarily or permanently) specific features or pieces of functionality.
 */
public enum FeatureToggle {
    /**
     * feature toggle for compliance upload
     */
    COMPLIANCE,
    /**
     * used to test that the feature toggle mechanism works
     */
    TEST_FEATURE_TOGGLE,
    /**
     * additional 'V3' settings in the device network params POST to /devices
     */
    V3_PUSH_ENGINE,
    /**
     * tiers of Business that represent slightly different permutations of entitlements
     */
    TIERED_LICENSE_BUSINESS,
    /**
     * Turns on/off expensive periodic V3 Archive check (in archive cache)
     */
    V3_ARCHIVE_COPY
}
