/*
 * Base class for observable models: observers register once, and notifyUpdate calls each one with
 * the model through a method found by reflection. For each observer it first looks for a public
 * handleModelUpdate taking exactly the model's runtime class, then a public modelUpdate(Model).
 * Observers that are SWT widgets are dropped once disposed and are called through their display
 * when notification happens on another thread; all other observers are called directly on the
 * notifying thread. Failures while finding or invoking the method are logged, not thrown.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Stopwatch;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Widget;

public class Model {

    private final List<IModelObserver> observers = Collections.synchronizedList(new ArrayList<IModelObserver>());

    public void addObserver(IModelObserver observer) {
        // Duplicates are ignored, so an observer is called once per notification however often it
        // is added.
        assert observer != this : "Never observe oneself or you will never stop observing";
        synchronized (observers) {
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }
    }

    public void removeObserver(IModelObserver observer) {
        observers.remove(observer);
    }

    public void removeAllObservers() {
        observers.clear();
    }

    public boolean isObservers() {
        return !observers.isEmpty();
    }

    public void notifyUpdate() {
        final Logger log = LoggerFactory.getLogger(getClass().getName());
        if (log.isTraceEnabled()) {
            log.trace("Model Changed - " + toString());
        }
        List<IModelObserver> list = null;
        // The list is copied under its lock and then iterated unlocked, so observers may add or
        // remove observers while being notified.
        synchronized (observers) {
            list = new ArrayList<IModelObserver>(observers);
        }
        for (IModelObserver observer : list) {
            modelUpdate(observer);
        }
    }

    private void modelUpdate(final IModelObserver observer) {
        if (observer instanceof Widget) {
            final Widget widget = (Widget) observer;
            if (widget.isDisposed()) {
                removeObserver(observer);
                return;
            }
            // A widget may only be touched from its display thread, so calls from other threads
            // are queued with asyncExec and the notifying thread does not wait.
            if (widget.getDisplay().getThread() != Thread.currentThread()) {
                // We aren't on the display thread so make sure that we are
                invoke(observer, true);
                return;
            }
        }
        // We are already on the display thread and/or we aren't called from a widget - just go now
        invoke(observer, false);
    }

    private void invoke(final IModelObserver observer, boolean async) {
        final Logger log = LoggerFactory.getLogger(getClass().getName());
        // The stopwatch exists only at trace level; for queued calls the reported time also
        // includes the wait in the display queue.
        final Stopwatch sw = log.isTraceEnabled() ? new Stopwatch() : null;
        final Method method = getMethod(observer);
        if (method == null) {
            return;
        }
        try {
            if (async) {
                final Widget widget = (Widget) observer;
                final Model self = this;
                widget.getDisplay().asyncExec(new Runnable() {
                    @Override
                    public void run() {
                        // The widget is checked again when the queued call runs, because it may
                        // have been disposed in the meantime.
                        if (!widget.isDisposed()) {
                            try {
                                method.invoke(observer, self);
                                if (log.isTraceEnabled()) {
                                    log.trace("  " + method.getName() + "(" + observer.getClass().getSimpleName() + ") in "
                                            + Formatter.getDurationString(sw.getElapsed()));
                                }
                            } catch (Throwable e) {
                                final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
                                DebugException de = new DebugException(msg, e);
                                log.warn(de.toString(), de);
                            }
                        }
                    }
                });
            } else {
                method.invoke(observer, this);
                if (log.isTraceEnabled()) {
                    log.trace("  " + method.getName() + "(" + observer.getClass().getSimpleName() + ") in "
                            + Formatter.getDurationString(sw.getElapsed()));
                }
            }
        } catch (Throwable e) {
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            DebugException de = new DebugException(msg, e);
            log.warn(de.toString(), de);
        }
    }

    private Method getMethod(IModelObserver observer) {
        final Logger log = LoggerFactory.getLogger(getClass().getName());
        Method method = null;
        try {
            // getClass() is the concrete subclass, so a ConfigModel looks for
            // handleModelUpdate(ConfigModel); getMethod needs an exact parameter match, so a
            // handler declared with a supertype parameter is not found here.
            try {
                // Try to find a method that specifies the Model we have...
                method = observer.getClass().getMethod("handleModelUpdate", new Class[] { getClass() });
            } catch (NoSuchMethodException e) {
                // Try to find a more generic Model...
                try {
                    // If neither method exists the observer is skipped with a warning, and this
                    // repeats on every notification.
                    method = observer.getClass().getMethod("modelUpdate", new Class[] { Model.class });
                } catch (NoSuchMethodException e1) {
                    final String msg = MessageFormat.format("Missing {0}.handleModelUpdate({1})", observer.getClass().getSimpleName(),
                            getClass().getSimpleName());
                    DebugException de = new DebugException(msg);
                    log.warn(de.toString(), de);
                    return null;
                }
            }
        } catch (Throwable e) {
            final String msg = MessageFormat.format("Unable to invoke {0}, {1}", method, e);
            DebugException de = new DebugException(msg, e);
            log.warn(de.toString(), de);
            return null;
        }
        return method;
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append(" ]");
        return buffer.toString();
    }

}
