package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;

/**
 * Asks the main window to show a task panel; each panel names its own subclass (getEventClass).
 */
public abstract class TaskEvent implements IEvent, Serializable {
    private static final long serialVersionUID = 1L;

    private final transient Object source;

    public TaskEvent(Object source) {
        this.source = source;
    }

    public String getName() {
        return LangUtils.getClassShortName(getClass());
    }

    public Object getSource() {
        return source;
    }
}
