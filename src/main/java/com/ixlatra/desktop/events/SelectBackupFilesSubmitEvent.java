/*
 * Immutable event with no payload beyond its source, so a receiver can only act on its type, its
 * source and the name taken from the short class name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class SelectBackupFilesSubmitEvent implements IEvent {

    private final Object source;

    public SelectBackupFilesSubmitEvent(Object source) {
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
