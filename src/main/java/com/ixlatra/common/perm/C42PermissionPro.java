/*
 * Groups access permissions into nested enums that each implement IPermission. Every constant
 * pairs a human-readable description with a value string that is computed once, during enum
 * construction, by the static getValue inherited from C42PermissionBase. Each enum also declares a
 * PREFIX constant and carries a @C42Scope annotation, and most add @C42PermissionSync. Two public
 * arrays hold package names.
 */
package com.ixlatra.common.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.perm.C42PermissionBase;
import com.renrilin.perm.C42PermissionSync;
import com.renrilin.perm.C42Scope;

/**
 * All the C42 defined permissions for the LorbeTec product.
 */
public class C42PermissionPro extends C42PermissionBase {
    /**
     * These are plain strings that the compiler does not tie to real packages, so renaming a
     * listed package leaves this entry unchanged.
     */
    public static String[] permPackages = new String[] { "com.ixlatra.common.perm", "com.renrilin.perm",
            "com.renrilin.backup" };
    public static String[] defaultRolePackages = new String[] { "com.ixlatra.role", "com.renrilin.role" };

    /** Permissions related to the local CPD Container itself */
    @C42Scope(C42Scope.Scope.BOTH)
    public enum System implements IPermission {
        /**
         * Inside C42PermissionPro this enum hides java.lang.System, so any use of the standard
         * System class in this file must be fully qualified.
         */
        SYSTEM_SETTINGS("Permission to edit the System Settings"),
        MANAGE_DATABASE("Permission to import or export the database"),
        ASSUME_USER("Assume the identity of a user account under your management control"),
        COMMAND("Run a system command"),
        ARCHIVE_MAINTENANCE("View and cancel jobs in the archive maintenance queue"),
        ALL("Permission to edit all system information not reserved for the System Administrator");

        /**
         * A static final String set from a literal is a compile-time constant, so it already holds
         * its value while the constants above are being constructed; replacing the literal with a
         * computed expression would leave it null during that window.
         */
        public static final String PREFIX = "admin.system";
        private final String description;
        private final String value;

        /**
         * The description is stored exactly as passed, so it may be null, as it is in Partner.
         */
        private System(String desc) {
            this.description = desc;
            // Calls the outer class's static helper, inherited from C42PermissionBase, with this
            // constant; the result is cached, so getValue never recomputes it.
            this.value = C42PermissionPro.getValue(this);
        }

        /**
         * Returns the cached string, so repeated calls always yield the same object.
         */
        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * Permissions related to working with files and directories on Source devices.
     */
    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum RemoteFileSelection implements IPermission {
        PERSONAL("Permission to remotely select backup files and directories for personal devices"),
        ALL("Permission to remotely select backup files and directories for all devices user has authority to manage");

        public static final String PREFIX = "admin.select";
        private final String description;
        private final String value;

        /**
         * Follows the same constructor pattern as System: the description is stored as given and
         * the value is cached from getValue.
         */
        private RemoteFileSelection(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * Has a single constant and is scoped CPC rather than BOTH.
     */
    @C42Scope(C42Scope.Scope.CPC)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum ViewLogs implements IPermission {
        ALL("Permission to view system logs");

        public static final String PREFIX = "admin.viewlogs";
        private final String description;
        private final String value;

        private ViewLogs(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }

    }

    /**
     * Permissions related to restoring any device's files into a file cache on Target devices.
     */
    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum AdminRestore implements IPermission {
        /**
         * Has three levels, against two in RemoteFileSelection and PushRestore; LIMITED sits
         * between PERSONAL and ALL only by its description, since nothing in this code orders the
         * constants.
         */
        PERSONAL("Permission to perform a personal web restore"),
        LIMITED("Permission to perform a limited size web restore for all devices user has authority to manage"),
        ALL("Permission to perform a full web restore for all devices user has authority to manage");

        public static final String PREFIX = "admin.restore";
        private final String description;
        private final String value;

        private AdminRestore(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }

    }

    /**
     * Permissions related to restoring any device's files into another device on that user's account.
     */
    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum PushRestore implements IPermission {
        /**
         * Has two levels only: unlike AdminRestore, there is no LIMITED constant.
         */
        PERSONAL("Permission to perform a personal push restore"),
        ALL("Permission to perform a push restore from and to any device the user has authority to manage");

        public static final String PREFIX = "admin.pushrestore";
        private String description;
        private String value;

        private PushRestore(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.CPC)
    public enum Partner implements IPermission {
        /**
         * Both constants pass null, so getDescription returns null for them, and code that
         * displays descriptions must allow for that.
         */
        OWN(null),
        ALL(null);

        public static final String PREFIX = "admin.partner";
        private final String description;
        private final String value;

        private Partner(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum CPD implements IPermission {
        /**
         * Uses the same description text as CPS.LOGIN, so the description alone does not tell
         * these two permissions apart.
         */
        LOGIN("Required to Login to Client Desktop"),
        /**
         * Passes null, so getDescription returns null for ADFREE.
         */
        ADFREE(null);

        public static final String PREFIX = "admin.cpd";
        private final String description;
        private final String value;

        private CPD(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum CPP implements IPermission {
        /**
         * CPP, CPO, CPW, CONSOLE and CPS each hold a single LOGIN constant, so name() returns the
         * same string for all of them; only the enum type separates them.
         */
        LOGIN("Login: PROe Server Mgmt Console");

        public static final String PREFIX = "admin.cpp";
        private final String description;
        private final String value;

        private CPP(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    /**
     * Has the same shape as CPP: scope BOTH, LIMITED sync and one LOGIN constant.
     */
    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum CPO implements IPermission {
        LOGIN("Login: PRO-Online Mgmt Console");

        public static final String PREFIX = "admin.cpo";
        private final String description;
        private final String value;

        private CPO(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.CPC)
    public enum CPW implements IPermission {
        LOGIN("Login: LorbeTec Consumer Website");

        public static final String PREFIX = "admin.cpw";
        private final String description;
        private final String value;

        private CPW(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.BOTH)
    public enum CONSOLE implements IPermission {
        LOGIN("Login: LorbeTec Console");

        public static final String PREFIX = "admin.console";
        private final String description;
        private final String value;

        private CONSOLE(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }

    @C42Scope(C42Scope.Scope.BOTH)
    @C42PermissionSync(C42PermissionSync.Destination.LIMITED)
    public enum CPS implements IPermission {
        /**
         * Repeats the description text of CPD.LOGIN word for word.
         */
        LOGIN("Required to Login to Client Desktop");

        public static final String PREFIX = "admin.cps";
        private final String description;
        private final String value;

        private CPS(String desc) {
            this.description = desc;
            this.value = C42PermissionPro.getValue(this);
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            return description;
        }
    }
}
