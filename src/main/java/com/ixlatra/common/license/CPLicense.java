/*
 * Adds a product type and nested child licenses to an ExpireLicense. The type comes from the
 * reference id: the inherited one is used first, then a deprecated local field, and legacy names
 * are mapped onto the enum. A permission is granted if this license grants it or any child grants
 * it, and getValidPermissions gathers the candidates from this license, its base and its children,
 * then keeps only the authorized ones. Protobuf conversion writes children recursively, each
 * tagged with its license type, so that reading them back rebuilds the same classes.
 */
package com.ixlatra.common.license;

import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.IPermission;
import com.renrilin.auth.License;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CPLicense extends ExpireLicense implements IProtobufSerializable {

    public enum Type {
        TRIAL, FREE, PLUS, PRO
    };

    public static final String FREE_KEY = "0000000000000000";

    private static final long serialVersionUID = -7804442204127214901L;

    /**
     * Children are only ever added, never removed, and they widen what isAuthorized grants.
     */
    private final List<ILicense> childLicenses = new ArrayList<ILicense>();

    @Deprecated
    private String referenceId;

    @Deprecated
    private Integer numberOfDays;

    public CPLicense() {
        super();
    }

    public CPLicense(IPermission... permissions) {
        super(permissions);
    }

    /**
     * For example, "PRO" gives PRO, "B42_TRIAL" gives TRIAL, a value with no text gives FREE, and
     * any other unknown value such as "GOLD" falls through to PLUS.
     */
    public Type getType() {
        String typeStr = (LangUtils.hasValue(super.getReferenceId())) ? super.getReferenceId() : referenceId;
        if (!LangUtils.hasValue(typeStr)) {
            return Type.FREE;
        }

        try {
            // valueOf is case-sensitive and throws for unknown names, which sends every non-enum
            // string into the legacy mapping below.
            return Type.valueOf(typeStr);
        } catch (Throwable t) {
            // legacy type names
            if (LangUtils.equals(typeStr, "B42_FREE")) {
                return Type.FREE;
            } else if (LangUtils.equals(typeStr, "B42_TRIAL")) {
                return Type.TRIAL;
            } else if (LangUtils.equals(typeStr, "B42_PRO")) {
                return Type.PRO;
            } else {
                return Type.PLUS;
            }
        }
    }

    public void setType(Type type) {
        // Writes only the inherited reference id, which getType checks first, so the deprecated
        // field no longer affects the result.
        setReferenceId(type.name());
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm) {
        return isAuthorized(requiredPerm, true);
    }

    @Override
    public boolean isAuthorized(IPermission requiredPerm, boolean checkForExpired) {
        boolean authorized = super.isAuthorized(requiredPerm, checkForExpired);

        if (authorized) {
            return true;
        }

        // Children are checked with their one-argument isAuthorized, so the checkForExpired flag
        // is not passed down to them.
        for (ILicense element : childLicenses) {
            ILicense lic = element;
            if (lic.isAuthorized(requiredPerm)) {
                return true;
            }
        }

        return false;
    }

    public boolean isTrial() {
        return getType().equals(Type.TRIAL);
    }

    public boolean isFree() {
        return getType().equals(Type.FREE);
    }

    public void addLicense(ILicense license) {
        childLicenses.add(license);
    }

    public List<ILicense> getLicenses() {
        // Returns a copy, so callers cannot change the child list through it.
        return new ArrayList<ILicense>(childLicenses);
    }

    public Set<IPermission> getValidPermissions() {
        Set<IPermission> permissions = new HashSet<IPermission>();
        // Candidates come from this license, the base and License children; children of other
        // ILicense types add nothing here.
        permissions.addAll(getPermissions());

        ILicense base = getBaseLicense();
        if (base != null && base instanceof License) {
            permissions.addAll(((License) base).getPermissions());
        }

        for (ILicense child : childLicenses) {
            if (child instanceof License) {
                permissions.addAll(((License) child).getPermissions());
            }
        }

        // Return permissions that are allowed (valid)
        Iterator<IPermission> iter = permissions.iterator();
        // Each candidate is tested with the full check, including expiry, so permissions from
        // expired sources drop out unless some other license grants them.
        while (iter.hasNext()) {
            IPermission p = iter.next();
            if (!isAuthorized(p)) {
                iter.remove();
            }
        }

        return permissions;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);
        for (ILicense lic : childLicenses) {
            if (lic != null) {
                // Null children are skipped in the text but not in toProtobuf.
                buffer.append("; " + lic.toString());
            }
        }
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {
        // Only a UtilsMessages.License is accepted; null or any other message type throws
        // ProtoException.
        if (message == null || !(message instanceof com.renrilin.protos.UtilsMessages.License)) {
            throw new ProtoException(
                                     "Could not deserialize CPLicense. The incoming protobuf message is invalid.");
        }
        com.renrilin.protos.UtilsMessages.License protoMessage = (com.renrilin.protos.UtilsMessages.License) message;

        try {
            super.fromProtobuf(protoMessage);
            // Parsed children are appended to the list that already exists, and children with no
            // license type are skipped.
            for (com.renrilin.protos.UtilsMessages.License child : protoMessage.getChildLicensesList()) {
                if (child.hasLicenseType()) {
                    ILicense childLicense = null;
                    // CP_LICENSE children become CPLicense, so their own nested children are read
                    // recursively.
                    if (child.getLicenseType() == com.renrilin.protos.UtilsMessages.LicenseType.CP_LICENSE) {
                        childLicense = new CPLicense();
                    } else if (child.getLicenseType() == com.renrilin.protos.UtilsMessages.LicenseType.EXPIRE_LICENSE) {
                        childLicense = new ExpireLicense();
                    } else {
                        childLicense = new License();
                    }
                    childLicense.fromProtobuf(child);
                    childLicenses.add(childLicense);
                }
            }
        } catch (ProtoException e) {
            throw e;
        }
    }

    @Override
    public Message toProtobuf() {
        com.renrilin.protos.UtilsMessages.License.Builder b = (com.renrilin.protos.UtilsMessages.License.Builder) super
                        .toProtobuf().toBuilder();
        // Tags the message as CP_LICENSE so a parent reading it back rebuilds a CPLicense.
        b.setLicenseType(com.renrilin.protos.UtilsMessages.LicenseType.CP_LICENSE);
        if (childLicenses != null) {
            for (ILicense child : childLicenses) {
                // Each child must serialize to a UtilsMessages.License, or the cast throws.
                b.addChildLicenses((com.renrilin.protos.UtilsMessages.License) child.toProtobuf());
            }
        }
        assert (b.isInitialized());
        return b.build();
    }

}
