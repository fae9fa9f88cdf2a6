/*
 * A client request that carries a security key type with an optional data password and private
 * key. fromObject copies all three fields from another instance of the same class, and toString
 * writes them out for logging.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.StringHasher;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.security.ISecureMessage;

/**
 * Client Request for the Security Key type.
 *
 */
public class SecurityKeyTypeRequestMessage extends RequestMessage implements IServiceMessage, ISecureMessage {
    private static final long serialVersionUID = 8908863209823066480L;

    private SecurityKeyType type;
    private String dataPassword;
    private DataKey privateKey;

    public SecurityKeyTypeRequestMessage() {
    }

    public SecurityKeyTypeRequestMessage(SecurityKeyType type, String dataPassword, DataKey privateKey) {
        this.dataPassword = dataPassword;
        this.type = type;
        this.privateKey = privateKey;
    }

    public String getDataPassword() {
        return dataPassword;
    }

    public SecurityKeyType getType() {
        return type;
    }

    public DataKey getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public void fromObject(Object object) {
        // The cast throws ClassCastException for any other message type, and each field is
        // assigned by reference, not cloned.
        final SecurityKeyTypeRequestMessage msg = (SecurityKeyTypeRequestMessage) object;
        this.dataPassword = msg.dataPassword;
        this.type = msg.type;
        this.privateKey = msg.privateKey;
    }

    /**
     * Reuses the serialization id as the remote message id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append("[ ");
        buffer.append("type=").append(this.type);
        // A null password leaves the field out of the output; a set one is passed through
        // StringHasher.logPassword rather than appended as it is.
        if (dataPassword != null) {
            buffer.append(", dataPassword=").append(StringHasher.logPassword(dataPassword));
        }
        buffer.append(", privateKey=").append(privateKey);
        buffer.append(" ]");
        return buffer.toString();
    }
}
