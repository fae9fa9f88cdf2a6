/*
 * Key names under which DesktopProperties reads and writes each setting; the nested
 * MessageDisplayed names are further keys, each kept as its own entry in the same store.
 */
package com.ixlatra.desktop.utils;

public interface DesktopProperty {

    String COMPUTER_ID = "computerId";

    String POLLER_PERIOD = "pollerPeriod";

    String CONNECT_RETRY_DELAY = "connectRetryDelay";

    String CONNECT_RETRY_ATTEMPTS = "connectRetryAttempts";

    String WINDOW = "window";

    String EXPANDED_DESTINATIONS = "expandedDestinations";

    String SERVICE_HOST = "serviceHost";

    String SERVICE_PORT = "servicePort";

    String DEV_CONFIG_NAME = "devConfigName";

    String LOCK_SIZE  = "lockSize";
 
    String LOCALE = "locale";

    String TREE_BATCH_SIZE = "treeBatchSize";

    String PLUS = "plus";

    /**
     * Dotted key, read with false as its default.
     */
    String TEXT_SHOW_NAMES = "i18n.showNames";

    String LOGIN = "login";

    public interface MessageDisplayed {
        String SUGGEST_UPGRADE = "MessageDisplayed.SuggestUpgrade";
        String UPGRADE_REMINDER = "MessageDisplayed.UpgradeReminder";
    }
}
