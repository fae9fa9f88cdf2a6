/*
 * Delivers events to the target object's public handleEvent method whose parameter type is the
 * event's class or its nearest superclass, so one target can have a handler for each event type.
 * Calls from other threads are moved to the display's UI thread with asyncExec. Delivery is
 * dropped once the display, or a widget target, is disposed. Lookups are cached per event class,
 * and exceptions from a handler are logged, not thrown.
 */
package com.renrilin.swt.util;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

public class UIListener implements IListener {

    private static final Logger log = LoggerFactory.getLogger(UIListener.class.getName());

    public static final String METHOD_PREFIX = "handleEvent";

    private final Object target;
    private final Display display;

    /**
     * Maps an event class to the handler found for it; access is synchronized on this because
     * events arrive on more than one thread.
     */
    private final Map<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public UIListener(Widget widget) {
        this(widget, widget.getDisplay());
    }

    public UIListener(Object target, Widget widget) {
        this(target, widget.getDisplay());
    }

    public UIListener(Object target, Display display) {
        this.target = target;
        this.display = display;
    }

    public void handleEvent(final IEvent event) {
        final Method method = findMethod(event.getClass());
        if (method == null) {
            return;
        }

        if (display.isDisposed()) {
            return;
        }
        if (target instanceof Widget && ((Widget) target).isDisposed()) {
            return;
        }

        // On the UI thread the handler runs at once; from any other thread it is queued, and the
        // caller does not wait.
        if (display.getThread() == Thread.currentThread()) {
            handleEvent(method, event);
        } else {
            display.asyncExec(new Runnable() {

                public void run() {
                    handleEvent(method, event);
                }
            });
        }
    }

    private void handleEvent(Method method, IEvent event) {
        try {
            // invoke wraps a handler's own exception in InvocationTargetException, so the cause is
            // logged when present to show the real failure.
            method.invoke(target, new Object[] { event });
        } catch (Throwable e) {
            if (e.getCause() != null) {
                log.warn(e.getCause().toString(), e.getCause());
            } else {
                log.warn(e.toString(), e);
            }
        }
    }

    private final Method findMethod(final Class<?> paramType) {
        Method targetMethod = null;

        // The lock covers only the map access, not the reflective search, so two threads may
        // search for the same class and the later put stores the same result.
        synchronized (this) {
            targetMethod = methodCache.get(paramType);
        }

        if (targetMethod == null) {
            Class<?> currentEvent = paramType;
            while (targetMethod == null && !currentEvent.equals(Object.class) && !currentEvent.equals(Object.class)) {
                try {
                    // getMethod finds only public methods, inherited ones included; when it fails,
                    // the search moves to the superclass and stops before Object. Example: if
                    // class B extends A, handleEvent(A) serves B when there is no handleEvent(B).
                    targetMethod = target.getClass().getMethod(METHOD_PREFIX, currentEvent);
                } catch (NoSuchMethodException e) {
                    currentEvent = currentEvent.getSuperclass();
                }
            }
            synchronized (this) {
                methodCache.put(paramType, targetMethod);
            }
        }

        return targetMethod;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashCode follow the target, so two listeners made for the same target count
        // as one in hash-based collections; a listener with a null target equals nothing.
        if (o instanceof UIListener) {
            UIListener l = (UIListener) o;
            if (target != null && l.target != null) {
                return target.equals(l.target);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return target == null ? super.hashCode() : target.hashCode();
    }
}
