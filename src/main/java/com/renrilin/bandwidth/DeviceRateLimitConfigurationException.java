package com.renrilin.bandwidth;

/**
 * Thrown to indicate that an error occurred while processing the device rate limit configuration.
 */
public class DeviceRateLimitConfigurationException extends RuntimeException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -8523008343646160448L;

    /**
     * These errors are produced while transforming between JSON and the {@link NetworkUtilizationSites} object.
     * {@link NetworkUtilizationSites} is responsible for some of the validation of the configuration settings, which is
     * why many of the error codes are stored here.
     */
    public enum Error {

        /** Field 'clientNetworks' is invalid. */
        CLIENT_NETWORKS_INVALID,

        /** Field 'clientNetworks' is missing. */
        CLIENT_NETWORKS_MISSING,

        /** Field 'defaultLANRate' is missing. */
        DEFAULT_LAN_RATE_MISSING,

        /** Field 'defaultSite' is missing. */
        DEFAULT_SITE_MISSING,

        /** Invalid Time Zone. */
        DEFAULT_TIME_ZONE_INVALID,

        /** Field 'defaultWANRate' is missing. */
        DEFAULT_WAN_RATE_MISSING,

        /** Field 'description' is too long. */
        DESCRIPTION_TOO_LONG,

        /** Field 'destination' is invalid. */
        DESTINATION_INVALID,

        /** Field 'enabled' is missing. */
        ENABLED_MISSING,

        /** The JSON is invalid. */
        INVALID_JSON,

        /** Field 'name' is missing. */
        NAME_MISSING,

        /** Field 'name' is too long. */
        NAME_TOO_LONG,

        /** Invalid day value in schedule. */
        SCHEDULE_DAY_INVALID,

        /** Field 'siteRate' is missing. */
        SITE_RATE_MISSING,

        /** Invalid Time Zone. */
        TIME_ZONE_INVALID,

        /** Field 'transferRate' is invalid. */
        TRANSFER_RATE_INVALID,

        /** Field 'version' is missing. */
        VERSION_MISSING,

        /** Field 'version' is invalid. */
        VERSION_INVALID
    }

    /**
     * The type of error associated with this exception. Provides the ability
     * to differentiate the errors that occur when converting to/from, and
     * validating the {@link NetworkUtilizationSites} object.
     */
    private Error error;

    /**
     * Constructor.
     *
     * @param anError error code
     * @param message error message
     */
    public DeviceRateLimitConfigurationException(final Error anError,
                                                 final String message) {
        // The message goes to RuntimeException with no cause attached, so the underlying parse
        // error's text survives only inside this message.
        super(message);
        // Stored as given; a null code is not rejected, so getError can return null.
        error = anError;
    }

    /**
     * Callers should branch on this code rather than on message text. DEFAULT_TIME_ZONE_INVALID
     * and TIME_ZONE_INVALID, for example, carry the same description.
     */
    public Error getError() {
        return error;
    }
}
