package com.ixlatra.common;

import java.util.Properties;

public interface IUser extends ICPCApi {

    /**
     * One-letter status codes. DECLINED and RequestSpaceCode.DENIED are both "D", so always read a
     * code together with its own group.
     */
    public interface FriendshipStatus {
        public static final String INVITED = "I";
        public static final String ACCEPTED = "A";
        public static final String DECLINED = "D";
    }

    public interface RequestSpaceCode {
        public static final String REQUESTED = "R";
        public static final String FULFILLED = "F";
        public static final String DENIED = "D";
    }

    /**
     * Keys into the getProperties() bag. Some are short codes and others are full names, so check
     * the exact string before reusing a key.
     */
    public interface Property {
        /**
         * Filed with the given nickname instead of the legacy first & last name
         */
        public static final String NICKNAME = "NN";
        /**
         * Code given when we ask for space for a user
         */
        public static final String REQUEST_SPACE_CODE = "RS";
        /**
         * USER GUID this user invited us. Used in ranking from whom to accept new user.
         */
        public static final String INITIATOR = "II";
        /**
         * Property that indicates the primary username value stored in the config file
         */
        public static final String USERNAME_FROM_AUTHORITY_LOCATION_CONFIG = "CONFIG_USERNAME";
        /**
         * Property that indicates if the business security key is/not locked.
         */
        public static final String LOCKED_SECURITY_KEY = "LKEY";
        /**
         * Property to store whether a user has chosen to view their social media panel
         */
        public static final String TWITTER = "Twitter";
        /**
         * Property to store the twitter screen name for the current session.
         */
        public static final String TWITTER_SCREEN_NAME = "TwitterScreenName";
    }

    /**
     * A sentinel for an automatic amount. getOfferedBytes can return -1, so test for this before
     * treating the value as a byte count.
     */
    public static final int OFFERED_BYTES_AUTOMATIC = -1;

    /*
     * Here we hard code the userIds of the two users that do not live on the
     * remote SP from the client config Table.
     */
    public static final int CPC = 1;
    public static final int DEV_USER = 42;

    public int getUserId();

    public String getFirstName();

    public String getLastName();

    public String getUsername();

    public String getEmail();

    public String getOrgName();

    public String getNickname();

    public boolean isInvited();

    public boolean isAccepted();

    public boolean isDeclined();

    public boolean isOffered();

    public long getOfferedBytes();

    public boolean isRequestForSpace();

    public boolean isLockedSecurityKey();

    public Properties getProperties();

}
