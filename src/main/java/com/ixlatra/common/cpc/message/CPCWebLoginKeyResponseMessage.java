/*
 * Response message carrying a single key string; fromObject copies the base fields first and then
 * the key.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.messaging.security.ISecureMessage;

public class CPCWebLoginKeyResponseMessage extends CPCResponseMessage implements ISecureMessage {
    private static final long serialVersionUID = 1063040776132220102L;

    private String key;

    public long getRemoteId() {
        return serialVersionUID;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        CPCWebLoginKeyResponseMessage msg = (CPCWebLoginKeyResponseMessage) o;
        key = msg.key;
    }

    @Override
    public String toString() {
        // Prints only the simple class name and hash code; the key is left out of the output.
        StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }
}
