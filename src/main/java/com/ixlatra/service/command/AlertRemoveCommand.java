/*
 * Removes one alert by id, or all alerts when the argument is "all" or absent, then saves the
 * model and notifies observers.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

public class AlertRemoveCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {

        if (args.length > 0) {
            if ("all".equalsIgnoreCase(args[0])) {
                app.getModel().getAlerts().clear();
                app.getModel().save();
            } else {
                // The key is the CustomAlert class name, a pipe, then the argument, so "123"
                // removes "com.ixlatra.common.alert.CustomAlert|123".
                String guid = CustomAlert.class.getName() + "|" + args[0];
                app.getModel().getAlerts().remove(guid);
                app.getModel().save();
            }
        } else {
            app.getModel().getAlerts().clear();
            app.getModel().save();
        }

        app.getModel().getAlerts().notifyObservers();
    }
}
