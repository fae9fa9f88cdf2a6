/*
 * Licence with an expiry date and an optional later continuation date, after which authorization
 * falls back to a nested base licence. isAuthorized compares the dates with Time.getNowInMillis
 * and uses the inherited permissions while the licence is still valid. The protobuf form reuses
 * the parent message, marks it as an expire licence and carries the base licence as its first
 * child message.
 */
package com.renrilin.auth;

import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.Time;
import com.google.protobuf.Message;

public class ExpireLicense extends License {

    private static final long serialVersionUID = 1615714430616098969L;

    /**
     * Consulted only once the continuation period is over; may itself be an ExpireLicense with its
     * own dates.
     */
    private ILicense baseLicense;

    private Long expireDate; // ms
    private Long continueDate; // ms

    /**
     * Needed for deserialization
     */
    public ExpireLicense() {
        super();
    }

    protected ExpireLicense(IPermission... permissions) {
        super(permissions);
    }

    @Override
    public boolean isAuthorized(IPermission requiredPermission) {
        return isAuthorized(requiredPermission, true);
    }

    public boolean isAuthorized(IPermission requiredPermission, boolean checkForExpired) {
        // The condition holds exactly when checkForExpired is true and the continuation has
        // expired; passing false always checks this licence's own permissions.
        if (checkForExpired && (!checkForExpired || isContinuationExpired())) {
            if (baseLicense != null) {
                return baseLicense.isAuthorized(requiredPermission);
            }
            // With no base licence an expired licence grants nothing.
            return false;
        }
        return super.isAuthorized(requiredPermission);
    }

    public boolean isExpired() {
        // A null expiry never expires; the comparison is strict, so a date equal to now is not yet
        // expired.
        return expireDate != null && expireDate < Time.getNowInMillis();
    }

    public boolean isContinuationExpired() {
        // When a continuation date is set it alone decides, so a past expireDate with a future
        // continueDate still authorizes; without one the expiry date decides.
        if (continueDate != null) {
            return continueDate < Time.getNowInMillis();
        }
        return isExpired();
    }

    /**
     * @return the expireDate
     */
    public Long getExpireDate() {
        return expireDate;
    }

    /**
     * @param expireDate the expireDate to set
     */
    public void setExpireDate(Long expireDate) {
        this.expireDate = expireDate;
    }

    /**
     * @return the continueDate
     */
    public Long getContinueDate() {
        return continueDate;
    }

    /**
     * @param continueDate the continueDate to set
     */
    public void setContinueDate(Long continueDate) {
        // With assertions on, the expiry date must be set before a continuation date, so
        // setExpireDate has to be called first.
        assert continueDate == null || expireDate != null;
        this.continueDate = continueDate;
    }

    /**
     * @return the baseLicense
     */
    public ILicense getBaseLicense() {
        return baseLicense;
    }

    /**
     * @param baseLicense the baseLicense to set
     */
    public void setBaseLicense(ILicense baseLicense) {
        this.baseLicense = baseLicense;
    }

    @Override
    protected void tos(StringBuffer buffer) {
        super.tos(buffer);
        if (expireDate != null) {
            buffer.append(", expireDate=" + Time.getTimeString(expireDate.longValue()));
            if (isExpired()) {
                buffer.append(" EXPIRED");
            }
            if (continueDate != null) {
                buffer.append(", continueDate=" + Time.getTimeString(continueDate.longValue()));
                if (isContinuationExpired()) {
                    buffer.append(" CONTINUATION EXPIRED");
                }
            }
        }
        if (baseLicense != null) {
            buffer.append(", baseLicense=" + baseLicense);
        }
    }

    @Override
    public void fromProtobuf(Message message) throws ProtoException {

        if ((message != null) && (message instanceof UtilsMessages.License)) {
            try {
                UtilsMessages.License protoMessage = (UtilsMessages.License) message;

                // The parent fills name, key, reference id and permissions first.
                super.fromProtobuf(protoMessage);

                if (protoMessage.getChildLicensesCount() > 0) {
                    // Only the first child is used; its type decides whether an ExpireLicense or a
                    // plain License is built, so nested expiring licences round-trip.
                    UtilsMessages.License baseLicenseMessage = protoMessage.getChildLicenses(0);

                    if (baseLicenseMessage.getLicenseType() == UtilsMessages.LicenseType.EXPIRE_LICENSE) {
                        baseLicense = new ExpireLicense();
                    } else {
                        baseLicense = new License();
                    }
                    baseLicense.fromProtobuf(baseLicenseMessage);
                }

                if (protoMessage.hasContinueDate()) {
                    continueDate = protoMessage.getContinueDate();
                }

                if (protoMessage.hasExpireDate()) {
                    expireDate = protoMessage.getExpireDate();
                }

            } catch (ProtoException e) {
                throw e;
            }
        } else {
            throw new ProtoException("Could not deserialize ExpireLicense. The incoming protobuf message is invalid.");
        }
    }

    @Override
    public Message toProtobuf() {
        // Starts from the parent's message so the shared fields are written once, then overrides
        // the type set there.
        UtilsMessages.License.Builder b = ((UtilsMessages.License) super.toProtobuf()).toBuilder();
        b.setLicenseType(UtilsMessages.LicenseType.EXPIRE_LICENSE);

        if (baseLicense != null) {
            // The cast requires the base licence to serialize to a UtilsMessages.License.
            b.addChildLicenses((UtilsMessages.License) baseLicense.toProtobuf());
        }

        if (continueDate != null) {
            b.setContinueDate(continueDate);
        }

        if (expireDate != null) {
            b.setExpireDate(expireDate);
        }

        assert b.isInitialized();

        return b.build();
    }
}
