/*
 * Declares transaction control (begin, commit, rollback, end), acquiring and releasing a JDBC
 * Connection, and keyed properties with an optional default.
 */
package com.renrilin.data;

import java.sql.Connection;

public interface Transaction {

    public void beginTransaction();

    public void commit();

    public void rollback();

    public void endTransaction();

    public Connection getConnection();

    public void releaseConnection(Connection connection);

    public void setProperty(String key, Object property);

    public Object getProperty(String key);

    public Object getProperty(String key, Object defaultValue);

}
