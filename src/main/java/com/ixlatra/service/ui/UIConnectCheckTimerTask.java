package com.ixlatra.service.ui;

import com.ixlatra.service.ui.message.ExitingMessage;
import com.ixlatra.service.ui.message.IUIConnectCheckMessage;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;

import java.util.TimerTask;

/**
 * Checks that the service still answers on its UI port: each run connects as a UI client, says
 * goodbye and disconnects. A check that has not connected by the next run is logged as failed.
 */
public class UIConnectCheckTimerTask extends TimerTask implements IClientReceiver {

    private static final Logger log = LoggerFactory.getLogger(UIConnectCheckTimerTask.class.getName());

    private final ILocation location;
    private UIClient client;
    private volatile boolean connected;

    public UIConnectCheckTimerTask(ILocation location) {
        this.location = location;
    }

    @Override
    public void run() {
        if (client != null) {
            if (!connected) {
                log.warn("UI connect check FAILED, no connection to " + location.getFullAddress());
            }
            client.stop();
        }
        connected = false;
        try {
            client = new UIClient(UIConnectCheckTimerTask.class.getSimpleName(), this, location);
            client.connect(IUIConnectCheckMessage.class);
        } catch (Throwable e) {
            log.warn("UI connect check FAILED to connect to " + location.getFullAddress() + ", " + e, e);
            client = null;
        }
    }

    public void connected() {
        connected = true;
        log.debug("UI connect check OK, " + location.getFullAddress());
        client.sendMessage(new ExitingMessage());
    }

    public void disconnected() {
    }

    public void receiveMessage(Message msg) {
    }
}
