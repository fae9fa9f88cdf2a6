/*
 * Response carrying a list of CommandResult values. fromObject appends these values from a
 * received instance after copying the base response state.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.command.CommandResult;

import java.util.ArrayList;
import java.util.List;

public class CommandResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = 5251072289375759288L;

    /**
     * Starts as an empty list, not null. setResults replaces it by reference, so later changes the
     * caller makes to that list show here.
     */
    private List<CommandResult> results = new ArrayList<CommandResult>();

    public CommandResponseMessage() {
    }

    @Override
    public long getRemoteId() {
        return 5251072289375759288L;
    }

    public void setResults(final List<CommandResult> results) {
        this.results = results;
    }

    public List<CommandResult> getResults() {
        return this.results;
    }

    @Override
    public void fromObject(final Object o) {
        super.fromObject(o);
        final CommandResponseMessage msg = (CommandResponseMessage) o;
        // Appends rather than replaces, so any results already in this message stay ahead of the
        // copied ones.
        this.results.addAll(msg.getResults());
    }
}
