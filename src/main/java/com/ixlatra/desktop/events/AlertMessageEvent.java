/*
 * Event carrying a source and a raw collection of alerts, with the name from the runtime class's
 * short name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

import java.util.Collection;

public class AlertMessageEvent implements IEvent {

    private final Object source;
    /**
     * Not final, unlike source: setAlerts can replace the collection after construction, and the
     * reference is kept exactly as passed in.
     */
    private Collection alerts;

    public AlertMessageEvent(Object source, Collection alerts) {
        this.source = source;
        this.alerts = alerts;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public Collection getAlerts() {
        return alerts;
    }

    public void setAlerts(Collection alerts) {
        this.alerts = alerts;
    }
}
