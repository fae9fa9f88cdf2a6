/*
 * Base of three event types that carry only their source and differ only by class. A receiver
 * tells them apart by type or by name.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.utils.LangUtils;


/**
 * Events a form builder publishes: a field changed, the form was submitted or cancelled.
 */
public abstract class FormEvent implements IEvent {

    private final Object source;

    public FormEvent(Object source) {
        this.source = source;
    }

    public String getName() {
        // The name comes from the runtime class, so each subclass reports its own name without
        // overriding.
        return LangUtils.getClassShortName(getClass());
    }

    public Object getSource() {
        return source;
    }

    public static class ModifyEvent extends FormEvent {
        public ModifyEvent(Object source) {
            super(source);
        }
    }

    public static class SubmitEvent extends FormEvent {
        public SubmitEvent(Object source) {
            super(source);
        }
    }

    public static class CancelEvent extends FormEvent {
        public CancelEvent(Object source) {
            super(source);
        }
    }

    /**
     * There is one handleEvent overload per event class, and getListener gives the IListener
     * behind the handler.
     */
    public interface Listener {
        IListener getListener();

        void handleEvent(SubmitEvent event);

        void handleEvent(ModifyEvent event);

        void handleEvent(CancelEvent event);
    }
}
