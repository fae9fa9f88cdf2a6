/*
 * Adds a custom alert built from the arguments, saves the model, then notifies alert observers.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

public class AlertAddCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        String guid = "" + System.currentTimeMillis();
        String title = "Alert";
        String message = "";

        // Three or more arguments give guid, title and message, and any extras are ignored. Two
        // give title and message, and one gives only the message. Missing parts default to the
        // current time in milliseconds, "Alert" and an empty message.
        if (args.length > 0) {
            if (args.length > 2) {
                guid = args[0];
                title = args[1];
                message = args[2];
            } else if (args.length == 2) {
                title = args[0];
                message = args[1];
            } else {
                message = args[0];
            }
        }

        CustomAlert ca = new CustomAlert(guid, title, message, Long.MAX_VALUE);
        app.getModel().getAlerts().add(ca);
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }
}
