/*
 * Reconnects the peer: no arguments reconnect all, and one argument is parsed as a long guid to
 * reconnect; two or more arguments do nothing.
 */
package com.ixlatra.common.command;

public class ReconnectCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length == 0) {
            // reconnect all
            app.getPeer().reconnectAll();
        } else if (args.length == 1) {
            // just reconnect to the specified guid.
            long guid = Long.parseLong(args[0]);
            app.getPeer().reconnect(guid);
        }
    }

}
