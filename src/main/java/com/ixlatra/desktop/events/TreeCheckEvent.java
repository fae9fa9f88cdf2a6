/*
 * Immutable event holding a source and a single checked flag, both fixed in the constructor.
 * getName returns the short name of the runtime class, so subclasses would report their own name.
 */
package com.ixlatra.desktop.events;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public class TreeCheckEvent implements IEvent {

    private final Object source;

    private final boolean checked;

    public TreeCheckEvent(Object source, boolean checked) {
        this.source = source;
        this.checked = checked;
    }

    @Override
    public String getName() {
        return LangUtils.getClassShortName(this.getClass());
    }

    @Override
    public Object getSource() {
        return source;
    }

    public boolean isChecked() {
        return checked;
    }

}
