/*
 * String defaults for DesktopProperties keys, kept as strings so they go straight to getProperty
 * and setDefault and are parsed like stored values.
 */
package com.ixlatra.desktop.utils;

public interface DesktopPropertyDefault {

    String COMPUTER_ID = "-1";

    String POLLER_PERIOD = "1000"; // millis

    String CONNECT_RETRY_DELAY = "4000"; // millis

    String CONNECT_RETRY_ATTEMPTS = "7";

    String SERVICE_HOST = "127.0.0.1";

    String SERVICE_PORT = "4243";

    String LOCK_SIZE = "false";
    
    String TREE_BATCH_SIZE = "10000";
}
