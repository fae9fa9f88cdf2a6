/*
 * An SWT Canvas that also publishes events: registering, removing and sending all pass straight to
 * one private Publisher, while getListener exposes a UIListener bound to this canvas.
 */
package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.Publisher;
import com.renrilin.swt.util.UIListener;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class AppCanvas extends Canvas implements IPublisher {

    protected final IListener listener = new UIListener(this);
    private final Publisher publisher  = new Publisher();

    public AppCanvas(Composite parent, int style) {
        super(parent, style);
    }

    /**
     * Registers the same listener once for each class given, in order; an empty list registers
     * nothing.
     */
    public void addListener(IListener listener, Class<?>... eventClassTypes) {
        for (Class<?> cls : eventClassTypes)
            addListener(listener, cls);
    }

    public void addListener(IListener listener, Class<?> eventClassType) {
        publisher.addListener(listener, eventClassType);
    }

    public void removeListener(IListener listener) {
        publisher.removeListener(listener);
    }

    public void sendEvent(IEvent event) {
        publisher.send(event);
    }

    public IListener getListener() {
        return listener;
    }

}
