/*
 * Keeps a Pool of Connection objects whose concrete class is named in the config map. init must
 * run first: it checks the sizes and timeout, builds a seed connection by reflection and creates
 * the pool from it. send checks a connection out using the configured timeout. It returns the
 * connection to the pool on success, and retires and closes it when the send throws.
 */
package com.renrilin.net;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Pool;

import java.util.Iterator;
import java.util.Map;

public class ConnectionPool {
    private static final Logger log = LoggerFactory.getLogger(ConnectionPool.class.getName());

    // CONFIGURATION PARAMS
    public static final String INIT_POOL_SIZE_KEY = "initialPoolSize";
    public static final String MAX_POOL_SIZE_KEY = "maxPoolSize";
    public static final String CONNECTION_CLASS = "connectionClass";
    public static final String CONNECTION_TIMEOUT_KEY = "connectionTimeout";

    private Pool pool;
    private Map config;
    private int timeout;

    private boolean initialized;

    public void init(final Map config) {
        this.config = config;

        if (this.config == null) {
            throw new RuntimeException("ConnectionPool is MISSING CONFIG!");
        }

        log.info("Initialize connection pool.");
        for (Iterator iter = this.config.keySet().iterator(); iter.hasNext();) {
            final String key = (String) iter.next();
            final String value = (String) config.get(key);
            log.info("connection.pool.config." + key + "=" + value);
        }

        final int initPoolSize = Integer.parseInt(getConfigParam(INIT_POOL_SIZE_KEY));
        final int maxPoolSize = Integer.parseInt(getConfigParam(MAX_POOL_SIZE_KEY));
        timeout = Integer.parseInt(getConfigParam(CONNECTION_TIMEOUT_KEY));

        // All three settings must be at least 1, so a zero or negative value stops initialisation
        // before any connection is made.
        if (initPoolSize < 1 || maxPoolSize < 1 || timeout < 1) {
            throw new RuntimeException("Invalid param passed, config=" + config);
        }

        // The seed is built like any other connection, so a bad class name or bad config fails
        // here, before the pool exists.
        final Connection seedConn = getNonPoolConnection();
        pool = new Pool(seedConn, initPoolSize, maxPoolSize);

        initialized = true;
    }

    public final Connection getNonPoolConnection() {
        try {
            final String connectionName = getConfigParam(CONNECTION_CLASS);
            // The class needs a public no-argument constructor; checked reflection failures are
            // wrapped in a RuntimeException, while runtime ones pass through unchanged.
            final Connection c = (Connection) Class.forName(connectionName).newInstance();
            c.init(config);
            return c;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public Connection getConnection() {
        return (Connection) pool.checkout(timeout);
    }

    public void releaseConnection(final Connection connection) {
        pool.checkin(connection);
    }

    public void destroyConnection(final Connection connection) {
        // The pool is told that one connection is gone before the connection itself is closed.
        pool.retire();
        connection.close();
    }

    public void shutdown() {
    }

    public String send(final String request) {
        final Connection c = getConnection();
        final String response;
        try {
            response = c.send(request);
        } catch (RuntimeException e) {
            // A connection whose send threw is not reused: it is destroyed and the original
            // exception is rethrown.
            destroyConnection(c);
            throw e;
        }
        releaseConnection(c);

        return response;
    }

    public String getConfigParam(final String paramName) {
        // A key that is present with a null value passes this check and returns null.
        if (config == null || !config.containsKey(paramName)) {
            throw new RuntimeException("Missing required param=" + paramName);
        }
        return (String) config.get(paramName);
    }

    //
    // GETTERS & SETTERS
    //

    public boolean isInitialized() {
        return initialized;
    }

    public int getTimeout() {
        return timeout;
    }
}
