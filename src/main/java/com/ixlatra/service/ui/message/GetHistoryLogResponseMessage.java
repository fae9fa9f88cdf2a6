/*
 * Response message that holds history log data as a byte array, which fromObject takes from
 * another instance and toString reports only as a size.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.utils.Formatter;

/**
 * Carries the history log as raw bytes.
 */
public class GetHistoryLogResponseMessage extends AbstractServiceResponseMessage {
    private static final long serialVersionUID = -530357545252563458L;

    private byte[] historyBytes;

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] historyBytes) {
        this.historyBytes = historyBytes;
    }

    public byte[] getHistoryBytes() {
        return historyBytes;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        // Throws ClassCastException for any other type; the array reference is shared, not copied.
        GetHistoryLogResponseMessage msg = (GetHistoryLogResponseMessage) o;
        this.historyBytes = msg.historyBytes;
    }

    /**
     * Returns the serialVersionUID constant, so every instance reports the same id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Shows the size of the log, not its contents.
     */
    @Override
    public String toString() {
        // A null array counts as zero bytes, as after the no-argument constructor.
        return super.toString() + Formatter.getFileSizeString(Long.valueOf(historyBytes == null ? 0L : historyBytes.length));
    }

}
