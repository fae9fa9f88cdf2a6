/*
 * Carries a SecureDataKey as a CPC request marked with ISecureMessage. The key is set by the
 * constructor or copied by fromObject, and getRemoteId returns serialVersionUID.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.SecureDataKey;
import com.renrilin.messaging.security.ISecureMessage;

public class CPCSecurityKeyTypeRequestMessage extends CPCRequestMessage implements ISecureMessage
{
    private static final long serialVersionUID = -2379474900524605747L;

    private SecureDataKey secureDataKey;

    public CPCSecurityKeyTypeRequestMessage() {
    }

    public CPCSecurityKeyTypeRequestMessage(SecureDataKey lSecureDataKey) {
        this.secureDataKey = lSecureDataKey;
    }

    public SecureDataKey getSecureDataKey() {
        return secureDataKey;
    }


    @Override
    public void fromObject(Object o) {
        // Only the key reference is copied. Another class throws ClassCastException, and a null
        // source throws NullPointerException.
        final CPCSecurityKeyTypeRequestMessage msg = (CPCSecurityKeyTypeRequestMessage) o;
        secureDataKey = msg.secureDataKey;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
