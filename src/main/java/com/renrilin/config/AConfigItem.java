package com.renrilin.config;

import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A config item is a dirt simple object holder. It is used when we need a first class value object to be added as a
 * child of an IConfigComponent.
 */
public abstract class AConfigItem implements Serializable {
    private static final long serialVersionUID = -4494339787896242605L;

    private static final Logger log = LoggerFactory.getLogger(AConfigItem.class.getName());

    // Whether this config items value is locked. Used to make sure a custom implementation doesn't allow changing of it's
    // value.
    private boolean locked;
    private boolean publish;

    /**
     * Transient, so a deserialized item has no listeners or events and they must be added again.
     */
    private transient Publisher publisher;
    private transient List<AConfigItemModifiedEvent> events;

    /** @see AConfigItem#locked */
    public boolean isLocked() {
        return locked;
    }

    public AConfigItem setLocked(boolean locked) {
        this.locked = locked;
        return this;
    }

    /** Whether to publish value to clients that need to know. */
    public boolean isPublish() {
        return publish;
    }

    public AConfigItem setPublish(boolean publish) {
        this.publish = publish;
        return this;
    }

    /**
     * Only one event instance is kept per event-type per config-item.
     */
    public synchronized void addListener(IListener listener, Class<? extends AConfigItemModifiedEvent> eventClass) {
        try {
            // Created on the first listener, so items nobody listens to carry no publisher.
            if (publisher == null) {
                publisher = new Publisher();
                events = new ArrayList<AConfigItemModifiedEvent>(1);
            }

            // make sure we've only got one event per type
            boolean exists = false;
            // The single event instance of a type is reused for every change, so listeners should
            // not keep state in it.
            for (AConfigItemModifiedEvent e : events) {
                if (eventClass.isInstance(e)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                // eventClass needs an accessible no-arg constructor; any failure here surfaces as
                // a RuntimeException.
                AConfigItemModifiedEvent event = eventClass.newInstance();
                event.setConfigItem(this);
                events.add(event);
            }

            // Registered even when the event already existed, so all listeners of one type receive
            // the same event.
            publisher.addListener(listener, eventClass);

        } catch (Exception e) {
            throw new RuntimeException("Exception adding listener to ConfigItem. eventClass=" + eventClass + ", " + this);
        }
    }

    /** @see Publisher#removeListener(IListener) */
    public synchronized void removeListener(IListener listener) {
        if (publisher != null) {
            publisher.removeListener(listener);
        }
    }

    /** Send modified events associated to this method. */
    protected final void publishChangeEvents() {
        if (publisher == null || events == null) {
            return;
        }

        List<AConfigItemModifiedEvent> copy;
        // The list is copied under the lock so listeners can be added while events are being sent.
        synchronized (this) {
            copy = new ArrayList<AConfigItemModifiedEvent>(events);
        }

        for (AConfigItemModifiedEvent event : copy) {
            try {
                publisher.send(event);
            } catch (RuntimeException e) {
                String msg = "Exception publishing AConfigItemModifiedEvent " + event + ", " + e + ", " + this;
                log.warn(msg, new DebugException(msg, e));
                // fail fast when assertions are enabled.
                assert false : msg;
            }
        }
    }

    public String toStringDebug() {
        StringBuilder sb = new StringBuilder();
        // Left without a closing bracket; subclasses append their fields and close it, as
        // ConfigItem does.
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append("locked = ").append(locked);
        if (publish) {
            sb.append(", publish = ").append(publish);
        }
        return sb.toString();
    }
}
