/*
 * Declares the base permission enums Admin, System and None. Each constant computes its value
 * string in its constructor by calling getValue, which reads the enum's PREFIX through
 * PermissionUtils.prefix. PermissionUtils later matches these values against permission strings.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;

/**
 * Base-level permissions.
 */
public class C42PermissionBase {

    /**
     * Its single constant ALL gets value "admin", which isAuthorized's prefix check lets grant any
     * required value beginning with "admin".
     */
    @C42PermissionSync(value = C42PermissionSync.Destination.FULL, substitution = "admin.org")
    @C42Scope(C42Scope.Scope.BOTH)
    public enum Admin implements IPermission {
        ALL("Super User Permission; grant with caution!");

        /**
         * PREFIX is a compile-time constant, so it already holds its value while the constants are
         * being built and the reflective read in getValue can see it.
         */
        public static final String PREFIX = "admin";
        public final String description;
        public final String value;

        private Admin(String description) {
            this.description = description;
            this.value = C42PermissionBase.getValue(this);
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    @C42PermissionSync(C42PermissionSync.Destination.FULL)
    @C42Scope(C42Scope.Scope.BOTH)
    public enum System implements IPermission {
        /**
         * Value "system" with no description.
         */
        ALL(null);

        public static final String PREFIX = "system";
        public final String description;
        public final String value;

        private System(String description) {
            this.description = description;
            this.value = C42PermissionBase.getValue(this);
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return this.description;
        }
    }

    /**
     * Fallback permission; its value is null.
     */
    public enum None implements IPermission {
        NONE(null);

        private final String description;
        private final String value;

        /**
         * A constant expression, "admin.none", so it is also set before NONE is built.
         */
        public static final String PREFIX = Admin.PREFIX + "." + "none";

        private None(String description) {
            this.description = description;
            this.value = C42PermissionBase.getValue(this);
        }

        public String getValue() {
            return value;
        }

        public String getDescription() {
            return this.description;
        }

    }

    /**
     * A constant named ALL, in any case, maps to the bare prefix. Any other name maps to prefix,
     * dot, lowercase name, so a constant VIEW in Admin would give "admin.view".
     */
    protected static String getValue(IPermission permission) {
        String sPermission = permission.name();
        String prefix = PermissionUtils.prefix(permission.getClass());

        if (None.NONE == permission) {
            return null;
        } else if ("ALL".equalsIgnoreCase(sPermission)) {
            return prefix;
        } else {
            return prefix + "." + permission.name().toLowerCase();
        }
    }
}
