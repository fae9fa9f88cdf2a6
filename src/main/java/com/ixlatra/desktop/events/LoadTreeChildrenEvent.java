/*
 * Immutable event holding a source and one element object, both set once in the constructor.
 * getName derives the event name from the short name of the runtime class.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class LoadTreeChildrenEvent implements IEvent {

    private final Object source;
    private final Object element;

    public LoadTreeChildrenEvent(Object source, Object element) {
        this.source = source;
        this.element = element;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public Object getElement() {
        return element;
    }

}
