package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to run a command line, as typed in the console; answered with a
 * CommandResponseMessage.
 */
public class CommandMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -3148337011282541731L;

    private String command;

    public CommandMessage() {
    }

    public CommandMessage(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    @Override
    public void fromObject(Object o) {
        CommandMessage msg = (CommandMessage) o;
        this.command = msg.command;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }
}
