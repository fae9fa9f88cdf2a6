package com.renrilin.event;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The publisher provides event publishing and subscribing services.
 * 
 * Listeners listen for specific classes of events. If a listener listens for an event class, then it receives all
 * events that are instances of that class, including instances of its subclasses.
 * 
 * The {@link Listener} implementation maps event classes to methods of its target using reflection. It first looks for
 * a handleEvent method taking the event class, then for "handle" followed by the simple name of the event class. i.e.<br>
 * 
 * <pre>
 * publisher.addListener(listener, AddEvent.class);
 * target.handleAddEvent(event);
 * </pre>
 * 
 * If there is no such method, the superclass of the event is tried. The method found, or null if none is found, is
 * cached.
 */
public class Publisher {
    private static final Logger log = LoggerFactory.getLogger(Publisher.class.getName());

    /**
     * Empty arrays that only supply the element type to toArray.
     */
    private static final Class<?>[] ClassType = new Class[0];
    private final static PublisherListener[] publisherListenerType = new PublisherListener[0];

    private final Map<Class<?>, EventClass> eventClasses = new HashMap<Class<?>, EventClass>();
    /**
     * Keyed by IListener equals/hashCode, and iterated in insertion order.
     */
    private final Map<IListener, PublisherListener> listeners = new LinkedHashMap<IListener, PublisherListener>();

    /**
     * Used to invoke an event which has a constructor that takes a single Object source. If your event needs more
     * params, do not use this method. Create the event yourself, and then send via send(IEvent).
     * 
     * @deprecated
     * @param eventClassName
     * @param source
     */
    @Deprecated
    public void send(Class<?> eventClassName, Object source) {
        Event event = null;

        try {
            // If construction fails, event stays null. send(null) then reaches no listener,
            // because isInstance(null) is false.
            Constructor<?> c = eventClassName.getConstructor((Class<?>[]) new Class[] { Object.class });
            event = (Event) c.newInstance(new Object[] { source });
        } catch (Exception e) {
            log.error("Unable to send event", e);
        }

        send(event);
    }

    public void send(IEvent event) {
        if (log.isTraceEnabled())
            log.trace("event=" + event);

        sendEvent(event);

    }

    protected final void sendEvent(IEvent event) {

        Class<?>[] eventClasses;

        // Copy the array. events may be deleted/added during the loop
        synchronized (this.eventClasses) {
            // Work on a snapshot so that listeners adding or removing registrations during
            // delivery do not disturb the loop.
            eventClasses = this.eventClasses.keySet().toArray(ClassType);
        }

        final int len = eventClasses.length;
        for (int i = 0; i < len; i++) {
            final Class<?> eventClassType = eventClasses[i];
            // isInstance matches subclasses too. A listener registered for both a class and its
            // superclass receives the event once per matching registration. Order across event
            // classes follows HashMap order.
            if (eventClassType.isInstance(event)) {
                final EventClass eventClass;
                synchronized (this.eventClasses) {
                    eventClass = this.eventClasses.get(eventClasses[i]);
                }
                if (eventClass != null)
                    eventClass.send(event);
            }
        }
    }

    public final void addListener(IListener listener, Class<?> eventClassType) {
        addListener(listener, new Class[] { eventClassType });
    }

    public final void addListener(IListener listener, Class<?>... eventClassType) {
        // A null entry in eventClassType makes the EventClass constructor throw.
        if (listener == null)
            throw new RuntimeException("Listener Class is null");

        PublisherListener pListener;

        synchronized (listeners) {
            pListener = listeners.get(listener);
            // Repeated calls for the same listener reuse one PublisherListener and add event
            // classes to it.
            if (pListener == null) {
                pListener = new PublisherListener(listener);
                listeners.put(listener, pListener);
            }
        }
        for (Class<?> ec : eventClassType) {
            if (log.isTraceEnabled())
                log.trace("adding listener=" + listener + ", EventClass=" + ec);
            pListener.startListening(ec);
        }

    }

    public final void removeListener(IListener listener) {
        PublisherListener pListener = null;

        synchronized (listeners) {
            // The EventClass entries stay in eventClasses after removal, even when they have no
            // listeners left.
            pListener = listeners.remove(listener);
        }

        if (pListener != null) {
            if (log.isTraceEnabled())
                log.trace("removeListener(): listener=" + pListener.name);
            pListener.stopListening();
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    class EventClass {
        protected Class<?> eventClassType; // protected so derived classes can inspect the eventClassType

        private final HashSet<PublisherListener> listeners = new HashSet<PublisherListener>();
        private final String name;

        public EventClass(Class<?> eventClassType) {
            if (eventClassType == null)
                throw new RuntimeException("Null event class type given");

            this.eventClassType = eventClassType;
            this.name = eventClassType.getName();
        }

        public final void send(IEvent event) {
            final PublisherListener[] pListeners = getListeners();

            for (final PublisherListener element : pListeners)
                element.send(event);
        }

        public final PublisherListener[] getListeners() {

            PublisherListener[] listeners;

            // Copy the array. listeners may be deleted/added during the loop
            synchronized (this) {
                // Snapshot so that send() iterates without holding this lock while handlers run.
                listeners = this.listeners.toArray(Publisher.publisherListenerType);
            }

            return listeners;
        }

        public void addListener(PublisherListener pListener) {
            synchronized (this) {
                listeners.add(pListener);
            }
        }

        public void removeListener(PublisherListener pListener) {
            synchronized (this) {
                listeners.remove(pListener);
            }
        }

        @Override
        public boolean equals(Object object) {
            if (object == null)
                return false;

            if (object instanceof EventClass)
                return equals((EventClass) object);

            return false;
        }

        public boolean equals(EventClass eventClass) {
            // Equality compares the class type. hashCode is not overridden, so HashSet membership
            // uses identity. Publisher keeps one EventClass per type, which makes these agree.
            return eventClass == null ? false : eventClassType.equals(eventClass.eventClassType);
        }

        @Override
        public String toString() {
            return "EventClass (" + name + ")";
        }

    }

    // //////////////////////////////////////////////////////////////////////////////////////////////
    class PublisherListener {
        private final IListener listener;

        private final HashSet<EventClass> eventClasses = new HashSet<EventClass>(3);
        private final String name;

        public PublisherListener(IListener listener) {
            this.listener = listener;
            this.name = listener.getClass().getName();
        }

        public final void send(IEvent event) {
            try {
                listener.handleEvent(event);

            } catch (Throwable e) {
                // The error is logged and not propagated, so the remaining listeners still receive
                // the event and this listener stays registered.
                log.error("Error handling event= " + event + ".  Removing listener and rethrowing cause...", e);
            }
        }

        public final void startListening(Class<?> eventClassType) {
            EventClass eventClass;

            // Lock order is the publisher's eventClasses map, then this PublisherListener, then
            // the EventClass.
            synchronized (Publisher.this.eventClasses) {

                eventClass = Publisher.this.eventClasses.get(eventClassType);

                if (eventClass == null) {
                    eventClass = new EventClass(eventClassType);
                    Publisher.this.eventClasses.put(eventClassType, eventClass);
                }
            }

            synchronized (this) {
                // The set check keeps a repeated startListening for one class from delivering
                // events twice.
                if (!eventClasses.contains(eventClass)) {
                    eventClasses.add(eventClass);
                    eventClass.addListener(this);
                }
            }
        }

        public final void stopListening() {

            // Remove the listener from the event class
            synchronized (this) {
                // The local eventClasses set is not emptied here.
                for (EventClass eventClass : eventClasses) {
                    eventClass.removeListener(this);
                }
            }

        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    public void clear() {
        // This empties both maps without notifying PublisherListeners.
        synchronized (listeners) {
            listeners.clear();
        }
        synchronized (eventClasses) {
            eventClasses.clear();
        }
    }

    public int getNumListeners() {
        synchronized (listeners) {
            return listeners.size();
        }
    }

}
