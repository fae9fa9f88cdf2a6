package com.ixlatra.common;

import com.renrilin.backup.identity.Identity;

import java.util.Properties;

/**
 * Represents "computer" meta-data in the application. This is a read-only
 * interface with a few extra fields.
 * 
 */
public interface IComputer extends ICPCApi, Identity {

    /**
     * Original fixed GUIDs set in the client config for CPC authorities.
     */
    public static final long INITIAL_CPC_AUTH_GUID = 4200;
    public static final long INITIAL_CPC_DEST_GUID = 42;

    /**
     * NONE also covers timeouts, so it does not mean the computer is reachable. Only the last four
     * constants give a cause.
     */
    public enum DisconnectedCode {
        NONE, // connected or timed out so no disconnect cause
        CONNECTED, OLD_VERSION, NEW_VERSION, UNREACHABLE, NOT_AUTHORIZED
    }

    /**
     * Keys into the getProperties() bag. Changing a constant's string changes the key, and entries
     * stored under the old key no longer match.
     */
    public interface Property {
        /** Public Address */
        public static final String PUBLIC_ADDRESS = "PA";
        /** Is Self */
        public static final String SELF = "ME";
        /** Is CPC from service point */
        public static final String CPC = "CPC";
        /** Is user's own computer (backups/restores) or an account/friend */
        public static final String OWN = "OWN";
        /**
         * Placeholder computer for lookup up by authority
         * <p>
         * A placeholder computer may be created prior to authorization in order to enable work needed during authorization.
         */
        public static final String PLACEHOLDER = "PLACEHOLDER";
        /** If a computer has been blacklisted by ID so it cannot be re-activated */
        public static final String BLACKLISTED = "BLACKLISTED";
        /** Disconnected code to understand why a connection was not made */
        public static final String DISCONNECTED_CODE = "DCODE";
        /** Reconnect Time */
        public static final String RECONNECT_TIME = "RTIME";
        /** Is computer of restore service */
        public static final String RESTORE_SERVER = "RSERVER";
        /** Is computer of storage service */
        public static final String STORAGE_SERVER = "SSERVER";
        /** The Computer's original Authority if it is simply a placeholder for this computer's authority */
        public static final String PROVIDER_AUTHORITY = "PROVAUTH";
        /** The Computer's original Destination GUID if it is simply a placeholder for this computer's authority */
        public static final String PROVIDER_DESTINATION = "PROVDEST";
        /** The Computer's original Authority GUID if it is simply a placeholder for this computer's authority */
        public static final String PROVIDER_AUTH_GUID = "PROVAUTHGUID";
        /** The Computer's Authority GUID - may be different than the ID/guid */
        public static final String AUTH_GUID = "AUTHGUID";
        /** The Node GUID associated with the Service Point. */
        public static final String NODE_GUID = "NODEGUID";
        /** The Dest GUID associated with Node. */
        public static final String DEST_GUID = "DESTGUID";
        /** The Previous Authority GUID -- used with AUTH_GUID to lookup original Computer object */
        public static final String PREVIOUS_GUID = "PREVGUID";
    }

    /**
     * The unique identifier of the computer.
     */
    public long getGuid();

    /**
     * The id of the owning user.
     */
    public int getUserId();

    /**
     * The computer name.
     */
    public String getName();

    /**
     * Together with getPort, this gives where the computer is reached.
     */
    public String getAddress();

    public String getFullAddress();

    public int getPort();

    /**
     * Is Self
     */
    public boolean isSelf();

    /**
     * Is Own?
     */
    public boolean isOwn();

    /**
     * Is CPC?
     */
    public boolean isCpc();

    /**
     * Is Source?
     */
    public boolean isSource();

    /**
     * Is Target?
     */
    public boolean isAvailableTarget();

    /**
     * Is Deleted?
     */
    public boolean isDeleted();

    public boolean isConnected();

    /**
     * Properties bag ...
     */
    public Properties getProperties();

}
