/*
 * Tray message carrying an alert count as its decimal string. For example, 3 is stored as "3" and
 * read back by getCount through toInt.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.StringMessage;

public class AlertCountMessage extends StringMessage implements ITrayMessage {
    static final private long serialVersionUID = 6826778840740135067L;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        super("" + count);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    public int getCount() {
        return toInt();
    }

}
