/*
 * Registry mapping permission enum classes to their PREFIX strings, filled by one of the init
 * overloads before any lookup, since an empty map finds nothing. getPermission derives a prefix
 * from a permission string, picks the registered class with that prefix, and scans its constants
 * for a matching value. isAuthorized compares value strings by prefix. All state is static and
 * shared, and nothing is ever removed from it.
 */
package com.renrilin.perm;

import com.renrilin.auth.IPermission;
import com.renrilin.auth.ParseException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ImplementationFinder;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils {

    public static final Logger log = LoggerFactory.getLogger(PermissionUtils.class.getName());

    /**
     * Never cleared, so each name-based init call reloads every class name added by earlier calls
     * as well as its own.
     */
    private static final List<String> classNames = new ArrayList<String>();

    /**
     * Registered class mapped to its PREFIX. HashMap iteration order is unspecified, so lookups
     * and getAllPermissions visit classes in no fixed order.
     */
    private static final Map<Class, String> permissionClasses = new HashMap<Class, String>();

    public static void init(String[] packages) {

        for (String p : packages) {
            // Each package is searched separately, and the interface IPermission itself is never
            // registered.
            ImplementationFinder finder = new ImplementationFinder(IPermission.class, p);

            for (Object c : finder.getClasses()) {
                String className = (String) c;
                if (!className.equals(IPermission.class.getName())) {
                    classNames.add(className);
                }
            }
        }

        String s = null;
        try {
            for (String className : classNames) {
                // s holds the current class so the error can name it. The first failing class
                // stops the loop, and the classes before it stay registered.
                s = className;
                Class c = Class.forName(className);
                String value = PermissionUtils.prefix(c);
                permissionClasses.put(c, value);
            }
        } catch (Exception e) {
            throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
        }
    }

    public static void init(Class... classes) {
        for (Class cls : classes) {
            String className = cls.getName();
            if (!className.equals(IPermission.class.getName())) {
                classNames.add(className);
            }
        }

        String s = null;
        try {
            for (String className : classNames) {
                s = className;
                Class c = Class.forName(className);
                String value = PermissionUtils.prefix(c);
                permissionClasses.put(c, value);
            }
        } catch (Exception e) {
            throw new DebugRuntimeException("Invalid Permissions Class: class=" + s, e);
        }
    }

    public static void init(Map<Class, String> pClasses) {
        // Registers the given classes with the given prefixes as they stand, with no reflection or
        // check.
        permissionClasses.putAll(pClasses);
    }

    public static IPermission getPermission(String permissionString) {
        IPermission p = null;
        if (LangUtils.hasValue(permissionString)) {
            String permPrefix = permissionString;
            // For "admin.org.login", fi=5 and li=9, so the prefix is "admin.org". For "admin" (no
            // dot) or "admin.x" (one dot) the whole string is used as the prefix.
            int fi = permissionString.indexOf(".");
            int li = permissionString.lastIndexOf(".");
            if (li > fi && fi > 0) {
                permPrefix = permissionString.substring(0, li);
            }

            // Matching ignores case, and only the first matching class in map order is used. With
            // no match the result is null, and an unknown constant in the matched class raises
            // ParseException from getValue.
            for (Class c : permissionClasses.keySet()) {
                String prefix = PermissionUtils.prefix(c);
                if (permPrefix.equalsIgnoreCase(prefix)) {
                    p = PermissionUtils.getValue(c, permissionString);
                    break;
                }
            }
        }

        return p;
    }

    /**
     * Retrieve a permission's value string, or null for a null permission.
     * 
     * @param p
     * @return
     */
    public static String getPermissionString(IPermission p) {
        String permissionString = null;

        if (p != null) {
            permissionString = p.getValue();
        }

        return permissionString;
    }

    public static List<IPermission> getAllPermissions() {
        List<IPermission> permissions = new ArrayList<IPermission>();

        for (Class c : permissionClasses.keySet()) {
            for (IPermission permission : PermissionUtils.values(c)) {
                permissions.add(permission);
            }
        }

        return permissions;
    }

    public static IPermission getLoginPermission(String appCode) {
        // appCode must be non-null. For example, "ORG" gives "admin.org.login", which is found
        // only if a class with PREFIX "admin.org" is registered.
        String permissionString = "admin." + appCode.toLowerCase() + ".login";

        return getPermission(permissionString);
    }

    /**
     * Whether one of the given permissions grants the required permission.
     * 
     * @param requiredPermission
     * @param permissions
     * @return
     */
    public static boolean isAuthorized(IPermission requiredPermission, List<IPermission> permissions) {
        // A null requirement is always met, a null list never grants, and null entries in the list
        // are skipped.
        if (requiredPermission == null) {
            return true;
        } else if (permissions == null) {
            return false;
        }

        for (IPermission permission : permissions) {
            String requiredPermissionName = requiredPermission.getValue();
            if (permission == null) {
                continue;
            }
            String permissionName = permission.getValue();
            // Granted when the held value prefixes the required one, so Admin.ALL with value
            // "admin" grants "admin.org.login".
            if (permission.equals(requiredPermission) || requiredPermissionName.startsWith(permissionName)) {
                return true;
            }
            // handle .all
            String all = permissionName.replaceFirst("all", "");
            // replaceFirst removes the first "all" wherever it appears, so a held "x.y.all"
            // becomes "x.y." and grants "x.y.read".
            if (permission.equals(requiredPermission) || requiredPermissionName.startsWith(all)) {
                return true;
            }

            // handle .hosted
            String hosted = permissionName.replaceFirst("hosted", "");
            // Likewise, a held "admin.org.hosted" becomes "admin.org." and grants
            // "admin.org.login".
            if (permission.equals(requiredPermission) || requiredPermissionName.startsWith(hosted)) {
                return true;
            }
        }

        return false;
    }

    public static IPermission getValue(Class<? extends IPermission> c, String s) throws ParseException {
        IPermission value = null;

        try {
            if (c.isEnum()) {
                if (s == null) {
                    // A null string stands for None.NONE in any enum class.
                    return C42PermissionBase.None.NONE;
                }

                try {
                    for (IPermission up : PermissionUtils.values(c)) {

                        // Values are compared ignoring case, so "ADMIN" finds Admin.ALL.
                        if (up.getValue().equalsIgnoreCase(s)) {
                            return up;
                        }
                    }

                    throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s);
                } catch (Throwable t) {
                    // This also catches the not-found ParseException just above, wrapping it with
                    // that exception as its cause.
                    throw new ParseException("Unrecognized permission; " + C42PermissionBase.class.getSimpleName() + "=" + s, t);
                }
            }

        } catch (Exception e) {
            // The not-found case unwraps back to the original ParseException. Any other failure,
            // such as a constant whose value is null, becomes DebugRuntimeException.
            if (e.getCause() instanceof ParseException) {
                throw (ParseException) e.getCause();
            } else {
                throw new DebugRuntimeException("Invalid Permissions class; must be an enum that implements " + IPermission.class.getSimpleName() + ".", e);
            }
        }

        // Reached only for a class that is not an enum, which yields null.
        return value;
    }

    public static IPermission[] values(Class<? extends IPermission> c) {
        List<IPermission> list = new ArrayList<IPermission>();

        try {
            if (!c.isEnum()) {
                throw new DebugRuntimeException("Invalid Permissions class: " + c.getName() + "; must be an enum.");
            }

            // The enum's static values() is invoked reflectively. The DebugRuntimeException above
            // for a non-enum is itself caught below and wrapped again.
            Method m = c.getMethod("values", (Class[]) null);

            Object[] permissions = (Object[]) (Object[]) m.invoke(null, (Object[]) null);
            for (Object o : permissions) {
                if (o instanceof IPermission) {
                    IPermission p = (IPermission) o;
                    list.add(p);
                }
            }
        } catch (Exception e) {
            throw new DebugRuntimeException("Invalid Permissions class; error: " + e.getMessage(), e);
        }

        return list.toArray(new IPermission[list.size()]);
    }

    public static String prefix(Class<? extends IPermission> c) throws ParseException {
        String s = null;

        try {
            // getDeclaredField sees only fields declared in the class itself, not inherited ones.
            // A missing field throws NoSuchFieldException, which the catch below wraps in
            // ParseException.
            Field prefix = c.getDeclaredField("PREFIX");
            if (prefix == null) {
                throw new ParseException("Invalid Permissions Class; no PREFIX field defined: class=" + s);
            }

            Object o = prefix.get(null);
            if (!(o instanceof String)) {
                throw new ParseException("Invalid Permissions Class; no PREFIX defined as String: class=" + s);
            }
            s = (String) o;
            return s;
        } catch (Exception e) {
            throw new ParseException("Invalid Permissions Class: class=" + s, e);
        }

    }

}
