/*
 * Log4j appender that passes each event it receives to a UIClient, which sends it over its server
 * session; UIClient.addLogCategory creates one for each category.
 */
package com.renrilin.messaging.ui;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Forwards log events from a set of categories to the connected UIClient.
 */
public class ClientLogAppender extends AppenderSkeleton {

    private final UIClient coreClient;

    public ClientLogAppender(UIClient coreClient) {
        this.coreClient = coreClient;
    }

    @Override
    protected void append(LoggingEvent event) {
        try {
            // Events raised while disconnected are dropped, and any failure is swallowed.
            if (!coreClient.isConnected()) {
                return;
            }
            coreClient.log(event);
        } catch (Throwable t) {
        }
    }

    public void close() {
    }

    public boolean requiresLayout() {
        return false;
    }

}
