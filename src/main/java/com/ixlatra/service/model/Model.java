package com.ixlatra.service.model;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable base of the service models. Not Serializable itself, so a deserialized model starts
 * with an empty observer list and the observers register again.
 */
public class Model {

    private static final Logger log = LoggerFactory.getLogger(Model.class.getName());

    private final List<IModelObserver> observers = new CopyOnWriteArrayList<IModelObserver>();

    public void addObserver(IModelObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(IModelObserver observer) {
        observers.remove(observer);
    }

    /**
     * Logs the model; the models with contents log them.
     */
    public void log() {
        log.info(toString());
    }

    /**
     * Calls each observer on this thread; a failing observer is logged and the others still run.
     */
    public void notifyObservers() {
        for (IModelObserver observer : observers) {
            try {
                observer.modelChanged(this);
            } catch (Throwable e) {
                log.warn("Exception notifying " + observer.getClass().getSimpleName() + " of " + getClass().getSimpleName() + ". " + e, e);
            }
        }
    }
}
