/*
 * Immutable event holding a source and a success flag set once in the constructor. The flag is
 * read through getSuccess rather than an is-prefixed getter, and the name comes from the short
 * class name.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class ConnectedEvent implements IEvent {

    private final Object source;
    private final boolean success;

    public ConnectedEvent(Object source, boolean success) {
        this.source = source;
        this.success = success;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public boolean getSuccess() {
        return success;
    }

}
