/*
 * String keys sharing one prefix, for test login, host, the DbUnit switch and data source
 * settings; interface fields are implicitly public static final constants.
 */
package com.renrilin.test;

public interface TestProperty {

    String LOGIN_USERNAME = "c42.test.username";
    String LOGIN_PASSWORD = "c42.test.password";
    String LOGIN_MOBILE_PHONE = "c42.test.mobilephone";
    String HOST = "c42.test.host";

    String DBUNIT_ENABLED = "c42.test.dbunit.enabled";

    String DATASOURCE_DRIVER = "c42.test.datasource.driver";
    String DATASOURCE_URL = "c42.test.datasource.url";
    String DATASOURCE_USERNAME = "c42.test.datasource.username";
    String DATASOURCE_PASSWORD = "c42.test.datasource.password";
    String DATASOURCE_XML_FILE = "c42.test.datasource.xmlFile";
    String DATASOURCE_DTD_FILE = "c42.test.datasource.dtdFile";
}
