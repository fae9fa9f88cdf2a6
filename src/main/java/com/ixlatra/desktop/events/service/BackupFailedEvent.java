/*
 * Immutable event with no payload beyond its source, so receivers can react only to its type,
 * source and short-class-name name.
 */
package com.ixlatra.desktop.events.service;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class BackupFailedEvent implements IEvent {

    private final Object source;

    public BackupFailedEvent(Object source) {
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
