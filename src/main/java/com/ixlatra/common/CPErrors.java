package com.ixlatra.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

/**
 * Groups the error codes by area. Every enum here overrides toString to give
 * "CPErrors.<enum>.<constant>", so Login.FAILED prints as "CPErrors.Login.FAILED".
 */
public interface CPErrors {

    enum Global {
        // This error is returned if the client assumes that the isAuthenticated flag from
        // the CP server is true and calls an interface that requires authentication.
        LOGIN_REQUIRED,
        // Hopefully this error is never seen but is suggests that either the anonymous or CPC account(s) does
        // not exist or the Node GUID is blank in the config.
        CPC_UNAVAILABLE,
        // An Exception was caught server-side with an unknown cause.
        SYSTEM,
        // The client version stored in CPVersion is below the Service Point's required version.
        REQUIRED_UPGRADE,
        // The client is already in an upgrading state.
        UPGRADING,
        INVALID_MANIFEST_PATH,
        BLANK_NAME,
        // A second drive was added to an existing path configuration
        DRIVE_PATH_ALREADY_USED, 
        // Thrown when two peers are expected to be online but at least one is offline
        PEER_UNAVAILABLE,
        // User does not have the correct permissions to perform this action 
        PERMISSION_DENIED;

        @Override
        public String toString() {
            // this.getClass() returns the enum class only while a constant has no body of its own.
            // A constant given a body would have an anonymous class with an empty simple name,
            // which would leave the middle segment blank.
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    /**
     * Errors that make the client authorize again. Error.getReauthorizeError picks these out from
     * any other codes.
     */
    enum Reauthorize {
        INVALID_LOGIN_TOKEN,
        // There is no Node GUID or the Node GUID does not match a CP account.
        INVALID_USERNAME,
        // The username matches a CP account but it is marked as "deleted".
        INACTIVE_USERNAME,
        // The Node GUID belongs to the wrong account type, for example, it's a guest.
        INVALID_COMPUTER,
        // The iteration count does not match the user's current login key.
        LOGIN_KEY_MISMATCH,
        // User does not have correct permissions to perform action.
        PERMISSION_DENIED,
        // The computer with the matching Node GUID for this account has been deleted on the Service Point.
        INACTIVE_COMPUTER,
        // The computer with the matching Node GUID for this account must be deauthorized.
        DEAUTHORIZED,
        AUTH_DATE_MISMATCH,
        // This server detected the supplied guid is not for this server, and the client needs to get
        // the correct service point for that guid. Contains both the server guid and the service point url. 
        GUID,
        // The supplied model (os_name) value is not valid for the computer's type.
        INVALID_MODEL,
        // The the iteration count does not match the user's current login key and the login token
        // is no longer associated with the computer. Re-login required.
        REASSIGN_IDENTITY;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Login {
        FAILED,
        TOO_MANY_ATTEMPTS,
        BLOCKED_USERNAME,
        INVALID_EMAIL,
        INVALID_PASSWORD,
        DUPLICATE_ACCOUNT,
        INVALID_REGISTRATION_KEY,
        // The client tried to register with CP but the supplied GUID already exists.
        DUPLICATE_GUID,
        INVALID_NAME,
        ANONYMOUS_PEER,
        COMPUTER_LIMIT_REACHED,
        // The client's version string is below the required CPC version string.
        CPC_VERSION_OLD,
        // The client's version string is above the required CPC version string.
        CPC_VERSION_NEW,
        // The supplied username string matches the regex but no username is specified in the correct location.
        INCORRECT_LOGIN_USERNAME,
        // The supplied password string matches the regex but no password is specified in the correct location.
        INCORRECT_LOGIN_PASSWORD,
        USERNAME_IS_AN_EMAIL, // The username provided is an email address.
        LDAP_REQUIRED, // This service point requires LDAP authentication.
        LDAP_ERROR, // will say it was an LDAP error
        DEFERRED_PASSWORD_REQUIRES_EXISTING_USER, // deferred email users (users set to prompt for their password) must have an existing user
        DEFERRED_PASSWORD_REQUIRES_REMOTE_DIRECTORY, // deferred email users must have a remote authority
        INACTIVE_COMPUTER, // The computer trying to login has been removed on the web. 
        // The user's service level does not allow them to complete the action they are trying to perform.
        PERMISSION_DENIED,
        BLOCKED_REGISTRATION,
        REATTEMPT_LOGIN, // easy way to tell the client to try again in a bit
        CLIENTS_BLOCKED, // tell the client they're overloading the SP with many connections
        SLAVE_CLUSTER, // the master cluster server is not fully reachable
        TOO_BUSY, // The master server or its BCFs are under heavy load 
        ADMIN_DENIED; // This client does not have admin permissions

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum ServerDown {
        UNKNOWN,
        DB_FAILED_TO_INITIALIZE;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum ServerUpgrade {
        UNKNOWN;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum PreferencesPanel {
        MACHINE_NAME_BLANK,
        INVALID_DAYS,
        BACKUP_WARNING_TOO_LARGE,
        MAX_VERSIONS_INVALID,
        INVALID_MINUTES,
        INVALID_SCAN_TIME,
        LOCATION_BIND_FAILED,
        NETWORK_PORT_INVALID,
        INVALID_REGULAR_EXPRESSION,
        SECURITY_INVALID_CUSTOM_KEY,
        TWITTER_SETUP,
        TWITTER_BAD_PIN,
        NO_WIRELESS_NETWORKS;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum AccountInformation {
        LICENSE_KEY_INVALID,
        SERVER_ADDRESS_MISSING,
        SERVER_ADDRESS_INVALID,
        SERVER_SECONDARY_ADDRESS_INVALID;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Restore {
        NO_SPACE,
        READ_ONLY, // Target is read only, let user choose a new target
        // The guest sent us the wrong password for this email.
        INCORRECT_GUEST_PASSWORD,
        INVALID_KEY, // security key is not fully correct
        INCORRECT_KEY; // security key is correct for the backup set, but the user is restoring from an incorrect backup set (but from their account)

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum LicenseActivation {
        INELIGIBLE_LICENSE, // The activation key the user provided is not eligible for activation.
        LICENSE_DOES_NOT_EXIST, // The license key the user provided does not match a license key in CP.
        LICENSE_UNAVAILABLE; // The license the user is attempting to activate is already assigned to another user.

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum FriendInvite {
        BLANK_EMAIL,
        INVALID_EMAIL,
        // We tried to befriend someone we're already friends with.
        FRIENDSHIP_ALREADY_EXISTS;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum AddFriendDestination {
        UNKNONWN_OFFER_CODE,
        OWN_COMPUTER;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Config {
        // Cannot add an Authority with the same Authority Id more than once.
        CONFLICTING_CONFIG;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Import {
        ARCHIVE_NOT_FOUND, // Cannot find archive directory.
        ARCHIVE_ALREADY_EXISTS, // Cannot restore to archive that already exists on this server.
        INVALID_ARCHIVE, // archive is invalid
        FOLDER_DENIED, // User does not have the permission for this action.
        ACCOUNT_DENIED,
        FRIEND_DENIED;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Command {
        USAGE, // Indicates improper use of a command
        UNKNOWN, // Unknown command is sent, this can be due to nonmatching rev in client/server for that library
        UNAUTHORIZED, // The user doesn't have access to this command
        BLOCKED_PROPERTY, // property value is protected and cannot be changed (e.g. guid, sn are authority)
        PEER_NOT_CONNECTED, // target peer isn't connected
        INVALID_COMPUTER,
        SUBMITTED,
        INVALID_USER,
        INVALID_ORG;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    enum Cluster {
        INVALID_SLAVE_RELATIONSHIP, // The master server does not think this is a valid slave
        INVALID_COMPUTER,
        INVALID_PROVIDER_RELATIONSHIP, // The provider server does not think this is a valid client
        UNREACHABLE_ADDRESS,
        INVALID_MASTER_LICENSE_KEY,
        INVALID_EXISTING_SERVER;

        @Override
        public String toString() {
            return CPErrors.class.getSimpleName() + "." + this.getClass().getSimpleName() + "." + this.name();
        }
    }

    /**
     * An error code plus optional text params. Equality and hash use the id only, so two errors
     * with the same id and different params are equal.
     */
    public static class Error implements Serializable {
        private static final long serialVersionUID = -8756073258536031263L;
        /* General error fields */
        final Enum id;
        /**
         * When the constructor is called with no params, varargs makes this an empty array.
         */
        final String params[];

        public Error(Enum id, String... params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public int hashCode() {
            // Hashes the id alone, to stay consistent with equals ignoring params.
            return id.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj instanceof Error) {
                final Error e = (Error)obj;
                return id.equals(e.id);
            }
            // An Error also equals its bare enum id, so new
            // Error(Global.SYSTEM).equals(Global.SYSTEM) is true.
            return id.equals(obj);
        }

        /**
         * Returns the error code of this exception. It's up to the client code to decide an
         * appropriate response. Errors are defined in the CPErrors interface.
         */
        public Enum getId() {
            return id;
        }

        /**
         * Returns the "params" of this exception. These are used to provide any extra info the client may need, e.g.
         * a file name if this complains about some file. These params may be included in the Error details displayed
         * to the user.
         */
        public String[] getParams() {
            // Returns the array this error holds, so writes through the result change this error.
            return params;
        }
        
        /**
         * Returns the first Reauthorize code in the collection's iteration order. Returns null
         * when there is none, including for an empty collection. A null collection throws
         * NullPointerException.
         */
        public static Reauthorize getReauthorizeError(Collection<Enum> errors) {
            for (Enum e : errors) {
                if (e instanceof Reauthorize) {
                    return (Reauthorize)e;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // For example, "CPErrors.Login.FAILED : [bob]", or "CPErrors.Global.SYSTEM : []" when
            // there are no params.
            return getId().toString() + " : " + Arrays.asList(params);
        }
    }

    /**
     * This name hides java.lang.Exception inside CPErrors, which is why the superclass has to be
     * fully qualified.
     */
    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 8614691364187984427L;
        private final Error error;

        public Exception(final Error error) {
            this.error = error;
        }

        /**
         * Shorthand for an Error with no params.
         */
        public Exception(final Enum err) {
            error = new Error(err);
        }

        public Error getError() {
            return error;
        }

        @Override
        public String toString() {
            // For example, "CPErrors.CPException[ CPErrors.Global.SYSTEM : [] ]".
            StringBuffer buffer = new StringBuffer();
            buffer.append("CPErrors.CPException[ ");
            buffer.append(error);
            buffer.append(" ]");
            return buffer.toString();
        }
    }

}
