/*
 * Carries a password change request: the current and new passwords, a SecureDataKey and an app
 * code. getRemoteId returns the class's serialVersionUID. Values arrive through the three-argument
 * constructor, the setters or fromObject, which copies all four fields from another instance of
 * this class. toString prints the app code and shows each password only as present or absent.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCChangePasswordMessage extends CPCRequestMessage implements ISecureMessage {

    /**
     * getRemoteId returns this value, so changing it changes the id the message reports.
     */
    private static final long serialVersionUID = -142157898916605136L;

    private String currentPassword;
    private String newPassword;
    /**
     * Only the constructor or fromObject sets this field; it has no setter, and toString leaves it
     * out.
     */
    private SecureDataKey backupKey2;
    private String appCode;

    public CPCChangePasswordMessage() {
        super();
    }

    public CPCChangePasswordMessage(String currentPassword, String newPassword, SecureDataKey key2) {
        super();
        this.currentPassword = currentPassword;
        this.newPassword = newPassword;
        this.backupKey2 = key2;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * @return the currentPassword
     */
    public String getCurrentPassword() {
        return currentPassword;
    }

    /**
     * @param currentPassword the currentPassword to set
     */
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    /**
     * @return the newPassword
     */
    public String getNewPassword() {
        return newPassword;
    }

    /**
     * @param newPassword the newPassword to set
     */
    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public SecureDataKey getBackupKey2() {
        return backupKey2;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("CPCChangePasswordMessage[");
        buffer.append("appCode = ").append(appCode);
        // passwords are masked so they never end up in logs
        buffer.append(" currentPassword = ").append(currentPassword == null ? null : "****");
        buffer.append(" newPassword = ").append(newPassword == null ? null : "****");
        buffer.append("]");

        return buffer.toString();
    }

    /**
     * The cast makes any other argument type throw ClassCastException. Only the four fields
     * declared here are copied, all by reference.
     */
    public void fromObject(Object srcObject) {
        CPCChangePasswordMessage o = (CPCChangePasswordMessage) srcObject;
        currentPassword = o.currentPassword;
        newPassword = o.newPassword;
        backupKey2 = o.backupKey2;
        appCode = o.appCode;
    }

}
