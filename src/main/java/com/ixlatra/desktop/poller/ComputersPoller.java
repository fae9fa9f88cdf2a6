/*
 * Asks the services for the computer list on every check between go and stop, with no throttling
 * of repeated requests.
 */
package com.ixlatra.desktop.poller;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.utils.DesktopProperties;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.ISystemCheck;

/**
 * Polls for the computers while running.
 */
public class ComputersPoller implements ISystemCheck {

    private static final Logger log = LoggerFactory.getLogger(ComputersPoller.class.getName());

    /**
     * Period in milliseconds used when the properties give none for this poller.
     */
    private static final long DEFAULT_DELAY = 29000L;

    private final Services services;
    private final DesktopProperties desktopProperties;
    private boolean running = false;

    public ComputersPoller(final Services services, final DesktopProperties desktopProperties) {
        this.services = services;
        this.desktopProperties = desktopProperties;
    }

    public void go() {
        if (!running) {
            log.info("START polling for computers.");
        }
        running = true;
    }

    public void stop() {
        if (running) {
            log.info("STOP polling for computers.");
        }
        running = false;
    }

    @Override
    public long getDelay() {
        // Read on every call, so each call reflects the current property value; a value that is
        // not a whole number makes parseLong throw NumberFormatException.
        final String delayString = desktopProperties.getProperty(ComputersPoller.class.getSimpleName(), "" + DEFAULT_DELAY);

        return Long.parseLong(delayString);
    }

    @Override
    public boolean performCheck() {
        if (services == null) {
            return true;
        }
        if (!running) {
            return true;
        }

        if (log.isTraceEnabled()) {
            log.trace("POLL for Computers");
        }
        services.getComputers();

        return true;
    }
}
