/*
 * Keeps a list of history message strings behind a singleton accessor; setMessages replaces the
 * whole list, and clear empties it and notifies observers.
 */
package com.ixlatra.desktop.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HistoryModel extends Model {

    private static final Logger log = LoggerFactory.getLogger(HistoryModel.class.getName());
    
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    
    private static HistoryModel self;

    public HistoryModel() {
        self = this;
    }
    
    public static HistoryModel getInstance() {
        assert self != null : "Unable to get HistoryModel, instance not created yet.";
        return self;
    }
    
    public void clear() {
        messages.clear();
        notifyUpdate();
    }
    
    /**
     * Unlike clear, replacing the messages logs the new count but does not call notifyUpdate, so
     * observers are not told.
     */
    public void setMessages(final Collection<String> messages) {
        this.messages.clear();
        this.messages.addAll(messages);
        log();
    }

    /**
     * Returns a copy, so callers can iterate without holding the list's lock.
     */
    public List<String> getMessages() {
        return new ArrayList<String>(messages);
    }
    
    public void log() {
        final String cls = getClass().getSimpleName();
        log.info(cls + ".messages=" + messages.size());
    }

}
