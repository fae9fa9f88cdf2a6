package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.utils.LangUtils;

public abstract class AppWindowEvent {

    /**
     * Sent when a window has been laid out and is about to open
     */
    public static class WindowReadyEvent implements IEvent {

        private final Object source;

        public WindowReadyEvent(Object source) {
            this.source = source;
        }

        /**
         * Name is the short class name of the event.
         */
        public String getName() {
            return LangUtils.getClassShortName(getClass());
        }

        public Object getSource() {
            return source;
        }
    }
}
