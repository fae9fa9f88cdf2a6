/*
 * Shared constants: application names and codes, file transfer module names, the deferred password
 * marker, default server ports, and enums for notification kinds, parameters, delivery methods and
 * delivery times.
 */
package com.ixlatra.common;

public interface CPConstant {

    static final String USER_COMPUTER_ALIAS_SEP = "'s ";
    static final String C42_APP_BASE_NAME = "LorbeTec";
    /**
     * Lower-cased with the default locale when the interface is initialized.
     */
    static final String C42_APP_BASE_NAME_LOWER = C42_APP_BASE_NAME.toLowerCase();

    public static final String INSTALLS_FILE_TRANSFER_MODULE = "installs";
    public static final String LANGUAGES_FILE_TRANSFER_MODULE = "languages";
    public static final String CLIENT_LOGS_TRANSFER_MODULE = "client-logs";

	/**
	 * AuthorityLocation compares raw passwords to this ignoring case. It also matches the ${...}
	 * placeholder pattern, which is why isMissingParam exempts it.
	 */
	public static final String DEFERRED_PASSWORD = "${deferred}";



    static interface ServerPorts {
        /**
         * AuthorityLocation falls back to this port when its port is 0.
         */
        public static final int PUBLIC_SERVER_PORT = 443;
        public static final int ALTERNATE_PUBLIC_SERVER_PORT = 4282;
    }

    static interface AppCode {

        static final String CPC = "CPC";
        static final String CPD = "CPD";
        static final String CPT = "CPT";
        static final String CPW = "CPW";
        static final String CPP = "CPP";
        static final String CPS = "CPS";
        static final String CPP_SLAVE = "CPP_SLAVE";
    }

    public static enum Notification {
        BACKUP_STATUS, BACKUP_ALERT
    }

    public static enum NotificationParams {
        BACKUP_STATUS, COMPUTER_ID, GUID, COMPUTER_ID_LIST, REPORT_START_DATETIME_IN_MILLIS, BACKUP_STATUS_REPORT_USER
    }

    static enum DeliveryMethod {
        EMAIL, TWITTER;
        static final public String KEY = "deliveryMethod";
    }

    public static enum NotifyDeliveryTime {
        ANY,
        MORNING,
        AFTERNOON,
        EVENING,
        NIGHT,
        NEVER
    }
}
