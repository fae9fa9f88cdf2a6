/*
 * Adapts any object into an IListener by sending each event, through reflection, to a public
 * method on the target that is chosen from the event's runtime class. handleEvent asks findMethod
 * for a method. findMethod checks a per-instance cache, then walks the event's class up its
 * superclass chain, trying handleEvent(type) and then handle plus the simple name (type). The
 * result is cached under the original class. Equality and hash follow the target, so two Listeners
 * that wrap the same target act as one key in a map.
 */
package com.renrilin.event;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Listener implements IListener {

    public final String METHOD_PREFIX = "handle";

    private final Object target;
    private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public Listener(Object target) {
        this.target = target;
    }

    /**
     * @see IListener#handleEvent(IEvent)
     */
    @Override
    public void handleEvent(IEvent event) {

        // Lookup uses the runtime class, so an event of a subclass falls back to a handler
        // declared for one of its ancestor types.
        Method method = findMethod(event.getClass());

        // Use the method to send the event
        if (method != null)
            try {
                // invoke can throw IllegalAccessException, or InvocationTargetException when the
                // handler itself throws; both are wrapped so callers only see a RuntimeException.
                method.invoke(target, new Object[] { event });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
    }

    private final Method findMethod(Class<?> paramType) {
        Method targetMethod = null;
        synchronized (this) {
            targetMethod = methodCache.get(paramType);
        }
        if (targetMethod == null) {
            // can't find a target method
            Class<?> currentEvent = paramType;
            // Walks upward until a method is found or Object is reached; every class chain ends at
            // Object, so the loop terminates.
            while (targetMethod == null) {
                if (currentEvent.equals(Object.class))
                    break;
                if (currentEvent.equals(Object.class))
                    break;
                // getMethod sees only public methods, inherited ones included, and needs the exact
                // parameter type currentEvent.
                String methodName = "handleEvent";
                try {
                    // first, try handleEvent (EventClass)
                    targetMethod = target.getClass().getMethod(methodName, new Class<?>[] { currentEvent });
                } catch (NoSuchMethodException e) {
                    try {
                        // Extract the last part of the event class name
                        String eventName = currentEvent.getName();
                        // Example: com.x.Tree$AddEvent has a '$', so eventName becomes AddEvent; a
                        // top-level com.x.NodeEvent has no '$' and keeps its full name at this
                        // step.
                        int pos = eventName.lastIndexOf('$');
                        if (pos > 0)
                            eventName = eventName.substring(pos + 1);

                        // this should be something like "handleAddNodeEvent" or "handleNodeCreateEvent" or
                        // "handleIEvent"
                        methodName = METHOD_PREFIX + eventName.substring(eventName.lastIndexOf('.') + 1);
                        // Cutting up to the last '.' gives handleAddEvent and handleNodeEvent for
                        // the examples above; with no '.', lastIndexOf returns -1 and the whole
                        // name is kept.
                        targetMethod = target.getClass().getMethod(methodName, new Class<?>[] { currentEvent });
                    } catch (NoSuchMethodException e2) {
                        // get the superclass of this param and try again.
                        currentEvent = currentEvent.getSuperclass();
                    }
                }
            }
            // The lock is released during the search, so two threads may search the same class;
            // for a fixed target the later put stores the same result.
            synchronized (this) {
                methodCache.put(paramType, targetMethod); // This may be null for not found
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
        if (o instanceof Listener) {
            Listener l = (Listener) o;
            // A Listener with a null target equals nothing, itself included, and hashCode then
            // falls back to identity.
            if (target != null && l.target != null)
                return target.equals(l.target);
            else
                return false;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return target == null ? super.hashCode() : target.hashCode();
    }
}
