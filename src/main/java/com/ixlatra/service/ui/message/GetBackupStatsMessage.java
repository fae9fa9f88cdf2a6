/*
 * String message that carries a target id as decimal text, kept in step with a long field on both
 * the sending and receiving side.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;
import com.renrilin.utils.LangUtils;

public class GetBackupStatsMessage extends StringMessage implements IServiceMessage {
    private static final long serialVersionUID = -8946484441340146571L;

    private long targetId;

    public GetBackupStatsMessage() {
    }

    public GetBackupStatsMessage(long targetId) {
        // The id is sent as its decimal text, e.g. 42 becomes "42", which fromBytes parses back
        // into 42.
        super("" + targetId);
        this.targetId = targetId;
    }

    public long getTargetId() {
        return targetId;
    }

    @Override
    public void fromBytes(byte[] bytes) {
        super.fromBytes(bytes);
        // When the decoded text has no value, the id keeps its default of 0; non-numeric text
        // makes new Long throw NumberFormatException.
        if (LangUtils.hasValue(getValue())) {
            targetId = new Long(getValue());
        }
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

}
