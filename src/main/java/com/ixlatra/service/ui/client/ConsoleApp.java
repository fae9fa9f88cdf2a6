package com.ixlatra.service.ui.client;

import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.message.CommandMessage;
import com.ixlatra.service.ui.message.IServiceMessage;
import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.messaging.message.Message;
import com.renrilin.messaging.ui.IClientReceiver;
import com.renrilin.messaging.ui.UIClient;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Connect to the service and issue console commands, then exit.
 * 
 */
public class ConsoleApp extends UIClient implements IClientReceiver {
    private static final Logger log = LoggerFactory.getLogger(ConsoleApp.class.getName());
    private final String commands;

    /**
     * @throws IOException
     */
    public ConsoleApp(String commands, ILocation location) throws IOException {
        // Field assignment and log setup must come before connect(). The connected() callback
        // reads commands and sends them straight away.
        super(ConsoleApp.class.getSimpleName(), null, location);
        this.commands = commands;
        addLogCategory(ConsoleApp.class.getName());
        connect(IServiceMessage.class);
    }

    public static void main(String[] args) {
        // args[0] is the host and the remaining arguments form the command text. With no arguments
        // this throws before logging is configured.
        String host = args[0];
        List commandList = ArrayUtils.asList(args);
        commandList.remove(0);
        String commands = LangUtils.toString(commandList);

        Layout42.configureConsoleOnly(Level.DEBUG);
        Location loc = new Location(host);
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STARTED ***");
        log.info("Connecting to " + CPService.class.getSimpleName() + " on " + loc.getFullAddress());
        try {
            final ConsoleApp app = new ConsoleApp(commands, new Location(host));

            // On shutdown the hook stops the client and waits 2 s, then halts with status 0. halt
            // skips any other shutdown hooks and finalization.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    try {
                        app.stop();
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // ok
                    }
                    Runtime.getRuntime().halt(0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the application.
     */
    public void stopApp() {
        log.info("*** " + ConsoleApp.class.getSimpleName() + " STOPPED ***");
        // System.exit runs the shutdown hook registered in main. Every exit path therefore goes
        // through app.stop and its 2 s wait.
        System.exit(0);
    }

    /**
     * Process notification that WE have connected to the Server.
     * 
     * @see com.renrilin.messaging.ui.IClientReceiver#connected()
     */
    public void connected() {
        // One command per run. The process exits immediately after sending.
        sendCommand(commands);
        stopApp();
    }

    /**
     * Send a command message to the Service.
     * 
     * @param cmd
     */
    private void sendCommand(String cmd) {
        log.info("Sent '" + cmd + "' to service.");
        sendMessage(new CommandMessage(cmd));
    }

    /**
     * Process notification that WE have disconnected from the Server. Report the failed connection and stop the application.
     * 
     * @see com.renrilin.messaging.ui.IClientReceiver#disconnected()
     */
    public void disconnected() {
        // Any disconnect ends the process, including one after a successful connect.
        log.warn("FAILED to connect to " + getLocation().getFullAddress());
        stopApp();
    }

    /**
     * Ignores all messages from the Service (without warning).
     * 
     * @see com.renrilin.messaging.ui.IClientReceiver#receiveMessage(com.renrilin.messaging.message.Message)
     */
    public void receiveMessage(Message message) {
        // ignore
    }
}
