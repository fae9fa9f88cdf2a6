/*
 * Disconnects the app's peer from everything or from one parsed guid, closing the command UI.
 */
package com.ixlatra.common.command;

public class DisconnectCommand extends ACommonCommand {

    public void execute(CommandResult result, String... args) throws Exception {
        result.setCloseCommandUI(true);
        if (args.length == 0) {
            app.getPeer().disconnect();
        } else if (args.length == 1) {
            // A non-numeric guid throws NumberFormatException, reported by CliExecutor.run as a
            // system error.
            long guid = Long.parseLong(args[0]);
            app.getPeer().disconnect(guid);
        }
    }
}
