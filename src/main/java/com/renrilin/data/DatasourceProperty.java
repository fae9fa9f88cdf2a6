package com.renrilin.data;

/**
 * A set of datasource related static final contents like deprecated 'c42.datasource' naming for configuration system
 * access.
 */
@Deprecated
public interface DatasourceProperty {

    /**
     * These are configuration key names under the deprecated c42.datasource prefix, not the values
     * themselves.
     */
    public static final String URL = "c42.datasource.url";
    public static final String USERNAME = "c42.datasource.username";
    public static final String PASSWORD = "c42.datasource.password";
}
