/*
 * Base for JFace actions that also act as their own events and listeners: each reports its class
 * name as the name and itself as the source. Incoming events go to a UI listener bound to the
 * display current at construction, so instances belong on the UI thread.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.swt.util.UIListener;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public abstract class AbstractAction extends Action implements IEvent, IListener {

    private final IListener listener = new UIListener(this, Display.getCurrent());
    protected final UIMessageReceiverProxy responseProxy = new UIMessageReceiverProxy(this, Display.getCurrent());

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    @Override
    public Object getSource() {
        return this;
    }

    @Override
    public void handleEvent(IEvent event) {
        listener.handleEvent(event);
    }

}
