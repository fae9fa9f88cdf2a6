/*
 * Holds a licence as a set of permission name strings plus a name, key and reference id, and
 * answers authorization checks by resolving those strings into permission objects. Every
 * permission change runs under a lock on the string set and drops the cached resolved list, which
 * getPermissions rebuilds on next use and isAuthorized reads. toString is fixed, and subclasses
 * add text by overriding tos. toProtobuf and fromProtobuf carry the same fields through a
 * UtilsMessages.License message tagged as a plain licence.
 */
package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class License implements ILicense, IProtobufSerializable {

    public interface Permission {
        public static final String SUPERUSER = "SUPERUSER";
    }

    private static final long serialVersionUID = -3663573021611479788L;

    private String name;
    private String key; // customer key
    private String referenceId;

    /**
     * Source of truth for permissions, stored by their string values so duplicates collapse; it is
     * also the lock object for every read and write of itself and of permsList.
     */
    private final Set<String> permissions = new HashSet<String>();
    /**
     * Lazily built view of permissions; transient, so after Java deserialization it is null and
     * getPermissions rebuilds it on first call.
     */
    private transient List<IPermission> permsList;

    public License() {

    }

    public License(IPermission... permissions) {
        addPermissions(permissions);
    }

    @Override
    public void addPermissions(Collection<IPermission> permissions) {
        synchronized (this.permissions) {
            for (IPermission permission : permissions) {
                this.permissions.add(permission.getValue());
            }
            // Nulling the cache here forces getPermissions to re-resolve, so a later isAuthorized
            // sees the added values.
            this.permsList = null;
        }
    }

    @Override
    public void addPermissions(IPermission... permissions) {
        synchronized (this.permissions) {
            for (IPermission perm : permissions) {
                this.permissions.add(perm.getValue());
            }
            this.permsList = null;
        }
    }

    public void removePermissions(IPermission... permissions) {
        synchronized (this.permissions) {
            for (IPermission perm : permissions) {
                this.permissions.remove(perm.getValue());
            }
            this.permsList = null;
        }
    }

    @Override
    public boolean isAuthorized(IPermission requiredPermission) {
        return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
    }

    @Override
    public List<IPermission> getPermissions() {
        synchronized (this.permissions) {
            // The list is built once per change and the same instance is then returned to every
            // caller. Strings for which PermissionUtils.getPermission returns null are dropped, so
            // the list can be shorter than the set.
            if (this.permsList == null) {
                this.permsList = new ArrayList<IPermission>();
                for (String s : this.permissions) {
                    IPermission perm = PermissionUtils.getPermission(s);
                    if (perm != null) {
                        this.permsList.add(perm);
                    }
                }
            }
            return this.permsList;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    protected String getReferenceId() {
        return referenceId;
    }

    protected void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    protected String toStringPermissions() {
        synchronized (this.permissions) {
            return String.valueOf(this.permissions);
        }
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        // Produces the short class name, '@', the hash code, then '[ ', the tos text and ' ]';
        // with no reference id and permissions A and B the tos part reads 'na, permissions=[A,
        // B]'.
        buffer.append(LangUtils.getClassShortName(getClass())).append("@")
                .append(hashCode())
                .append("[ ");
        tos(buffer);
        buffer.append(" ]");
        return buffer.toString();
    }

    protected void tos(StringBuffer buffer) {
        String refId = this.getReferenceId();
        buffer.append(refId != null ? refId : "na");
        // The key is shown only when it has a value and differs from the fixed literal compared
        // here.
        if (LangUtils.hasValue(getKey()) && !"0000000000000000".equals(getKey())) {
            buffer.append(", key=" + this.key);
        }
        buffer.append(", permissions=" + toStringPermissions());
    }

    //
    // START IProtobufSerializable implementation
    //

    @Override
    public Message toProtobuf() {
        final UtilsMessages.License.Builder builder = UtilsMessages.License.newBuilder();

        builder.setLicenseType(UtilsMessages.LicenseType.LICENSE);

        if (this.key != null) {
            builder.setKey(this.key);
        }

        if (this.name != null) {
            builder.setName(this.name);
        }

        if (this.referenceId != null) {
            builder.setReferenceId(this.referenceId);
        }

        if (this.permissions != null) {
            builder.addAllPermissions(this.permissions);
        }

        return builder.build();
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        if ((message != null) && (message instanceof UtilsMessages.License)) {

            UtilsMessages.License incomingLicense = (UtilsMessages.License) message;

            if (incomingLicense.hasKey()) {
                this.key = incomingLicense.getKey();
            }

            if (incomingLicense.hasName()) {
                this.name = incomingLicense.getName();
            }

            if (incomingLicense.hasReferenceId()) {
                this.referenceId = incomingLicense.getReferenceId();
            }

            // Fields absent from the message keep their current values; the permission set is
            // replaced only when the message lists at least one permission, so an empty list
            // leaves existing permissions in place.
            if (incomingLicense.getPermissionsCount() > 0) {
                this.permissions.clear();
                for (String p : incomingLicense.getPermissionsList()) {
                    this.permissions.add(p);
                }
            }
        } else {
            // Null or a message of another type is rejected before any field changes.
            throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName()
                    + " . The incoming protobuf message is invalid.");
        }
    }

    //
    // END IProtobufSerializable implementation
    //
}
