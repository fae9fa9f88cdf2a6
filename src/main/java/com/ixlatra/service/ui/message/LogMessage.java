/*
 * Deprecated subclass of the messaging library's LogMessage that also declares IMessage. Both
 * constructors delegate to the parent, and getRemoteId returns this class's own constant instead
 * of the parent's.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.IMessage;

import org.apache.log4j.spi.LoggingEvent;

@Deprecated
public class LogMessage extends com.renrilin.messaging.ui.message.LogMessage implements IMessage {
    private static final long serialVersionUID = -2802717748697649403L;

    public LogMessage() {
        super();
    }

    public LogMessage(String applicationName, LoggingEvent event) {
        super(applicationName, event);
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
