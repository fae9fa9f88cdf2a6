/*
 * Immutable event holding a source and a single changed flag, both fixed in the constructor.
 * getName returns the short name of the runtime class rather than a fixed string.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class TreeModifiedEvent implements IEvent {

    private final Object source;

    private final boolean changed;

    public TreeModifiedEvent(Object source, boolean changed) {
        this.source = source;
        this.changed = changed;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public boolean isChanged() {
        return changed;
    }

}
