/*
 * Immutable event with no payload beyond its source; receivers can tell it apart only by type,
 * source and its short-class-name name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class SelectFilesClickEvent implements IEvent {

    private final Object source;

    public SelectFilesClickEvent(Object source) {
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
