/*
 * Immutable event with no payload beyond its source; receivers can only react to its type, its
 * source and its short-class-name name.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class ConnectFailedEvent implements IEvent {

    private final Object source;

    public ConnectFailedEvent(Object source) {
        this.source = source;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

}
