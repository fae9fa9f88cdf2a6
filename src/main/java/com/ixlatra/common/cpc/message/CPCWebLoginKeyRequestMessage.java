package com.ixlatra.common.cpc.message;

/**
 * Asks the central server for a web login key; answered with a CPCWebLoginKeyResponseMessage.
 */
public class CPCWebLoginKeyRequestMessage extends CPCRequestMessage {
    private static final long serialVersionUID = 1063040776132220101L;

    public CPCWebLoginKeyRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
