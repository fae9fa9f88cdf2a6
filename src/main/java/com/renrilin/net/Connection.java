/*
 * Base for pooled connections that exchange request and response strings. init reads timeout, port
 * and host from a config map. The final send method stamps the activity time and traces the
 * exchange around the subclass's doSend.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pool;

import java.util.Map;

public abstract class Connection implements Pool.Poolable {
    private static final Logger log = LoggerFactory.getLogger(Connection.class.getName());

    /**
     * Unlike the other keys, this one is an instance field, so it is read through an object rather
     * than the class.
     */
    public final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";
    public static final String HOST_KEY = "host";
    public static final String PORT_KEY = "port";

    protected int timeout;
    protected int port;
    protected String host;

    /** the System.currentTimeMillis last used */
    protected long lastActivity = System.currentTimeMillis();

    public void init(final Map config) {
        // Timeout and port must be present as numeric strings: a missing entry or other text makes
        // Integer.parseInt throw NumberFormatException, and a non-String value fails the cast.
        timeout = Integer.parseInt((String) config.get(CONNECTION_TIMEOUT_KEY));
        port = Integer.parseInt((String) config.get(PORT_KEY));
        host = (String) config.get(HOST_KEY);
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public final String send(final String request) {
        lastActivity = System.currentTimeMillis();

        if (log.isTraceEnabled()) {
            log.trace("SENT by " + this.getClass().getName() + "\n" + request);
        }

        String response = doSend(request);

        if (log.isTraceEnabled()) {
            log.trace("RECEIVED by " + this.getClass().getName() + "\n" + response);
        }

        return response;
    }

    protected abstract String doSend(final String request);

    public abstract void close();

    //
    // GETTERS & SETTERS
    //

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getTimeout() {
        return timeout;
    }

}
