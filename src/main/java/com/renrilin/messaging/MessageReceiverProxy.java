/*
 * Dispatches each received message by reflection to a public method on a target object, chosen
 * from the message's runtime class. A response message may be handed to its own receiver or direct
 * dispatch to another target. Plain messages go to receiveMessage(T) or receive<SimpleName>(T),
 * searched up the superclass chain; ProtoWrapper messages go to receiveMessage(ProtoWrapper,
 * Inner) with the wrapper and its inner protobuf. Lookups against the main target are cached per
 * class under this object's monitor, and setTarget clears that cache.
 */
package com.renrilin.messaging;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.message.IResponseMessage;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Calls a message receiver on message receipt based on the message type.
 */
public class MessageReceiverProxy implements IMessageReceiver {
    @SuppressWarnings("hiding")
    private static final Logger log = LoggerFactory.getLogger(MessageReceiverProxy.class.getName());

    /**
     * For a nested class com.x.Outer$Ping the type-specific handler name is receivePing.
     */
    public final String METHOD_PREFIX = "receive";

    private Object target;

    /**
     * Guarded by this; null can be stored, and a cached null reads like a miss, so classes with no
     * handler are searched again on every message.
     */
    private final HashMap<Class<?>, Method> methodCache = new HashMap<Class<?>, Method>();

    public MessageReceiverProxy() {
    }

    public MessageReceiverProxy(Object target) {
        setTarget(target);
    }

    public void setTarget(Object target) {
        // Target swap and cache clear happen under one lock so cached methods are never looked up
        // for a target of another class.
        synchronized (this) {
            this.target = target;
            methodCache.clear();
        }
    }

    @Override
    public void receiveMessage(IMessage message) {

        // Read once so this call dispatches to a single target throughout.
        Object proxyTarget = target;

        if (message instanceof IResponseMessage) {
            IResponseMessage response = ((IResponseMessage) message);
            IMessageReceiver receiver = response.getMessageReceiver();
            // A response naming another receiver is passed on whole; if it names this proxy,
            // dispatch continues here instead of recursing.
            if (receiver != null && receiver != this) {
                receiver.receiveMessage(message);
                return;
            }
            Object overrideProxyTarget = response.getMessageReceiverProxyTarget();
            if (overrideProxyTarget != null) {
                proxyTarget = overrideProxyTarget;
            }
        }

        Method method = null;
        if (message instanceof ProtoWrapper) {
            method = findProtoMethod((ProtoWrapper) message, proxyTarget);
        } else {
            method = findMethod(message.getClass(), proxyTarget);
        }

        if (method != null) {
            try {
                if (log.isTraceEnabled()) {
                    log.trace("RECEIVE " + message);
                }
                if (message instanceof ProtoWrapper) {
                    // Proto handlers take the wrapper and its inner message, matching the
                    // two-parameter signature findProtoMethod searches for.
                    method.invoke(proxyTarget, message, ((ProtoWrapper) message).getMessage());
                } else {
                    method.invoke(proxyTarget, message);
                }
            } catch (InvocationTargetException e) {
                // Exceptions thrown inside the handler are only logged, with the handler's own
                // exception as cause, and do not reach the caller.
                Throwable cause = e.getCause();
                log.warn("MessageReceiverProxy: InvocationTargetException receiving message=" + message + ", session="
                        + message.getSession() + ", e=" + e + ", cause=" + cause, (cause != null) ? cause : e);
            } catch (Throwable e) {
                // Other reflection failures, such as an argument mismatch or an inaccessible
                // method, are rethrown unchecked.
                throw new RuntimeException("MessageReceiverProxy: Exception receiving message=" + message
                        + ", session=" + message.getSession() + ", " + e, e);
            }
        } else {
            // A message with no handler is logged and dropped.
            if (message instanceof ProtoWrapper) {
                log.warn("No method for the message=" + ((ProtoWrapper) message).getMessage());
            } else {
                log.warn("No method for the message=" + message);
            }
        }
    }

    private final Method findMethod(Class<?> paramType, Object proxyTarget) {
        Method targetMethod = null;

        // Only the main target uses the cache, since an override target may be of a different
        // class.
        if (proxyTarget == target) {
            synchronized (this) {
                targetMethod = methodCache.get(paramType);
                if (targetMethod != null) {
                    return targetMethod;
                }
            }
        }

        Class<?> currentMessage = paramType;
        // Walks from the message class up to, not including, Object, trying receiveMessage(T) then
        // the receive<SimpleName>(T) form at each level; getMethod finds only public methods,
        // inherited ones included, and needs exact parameter types, which is why each superclass
        // is tried in turn.
        while (targetMethod == null && !currentMessage.equals(Object.class)) {
            String methodName = "receiveMessage";
            try {
                // generic method
                targetMethod = proxyTarget.getClass().getMethod(methodName, new Class[] { currentMessage });
            } catch (NoSuchMethodException e) {
                // ignore, message type must match specific method
                String messageName = currentMessage.getName();
                // The '$' step strips enclosing classes of nested types and the '.' step strips
                // the package of top-level ones.
                int pos = messageName.lastIndexOf('$');
                if (pos > 0) {
                    messageName = messageName.substring(pos + 1);
                }
                methodName = METHOD_PREFIX + messageName.substring(messageName.lastIndexOf('.') + 1);
                try {
                    targetMethod = proxyTarget.getClass().getMethod(methodName, new Class[] { currentMessage });
                } catch (NoSuchMethodException e2) {
                    // ignore, try next
                    currentMessage = currentMessage.getSuperclass();
                }
            }
        }

        if (proxyTarget == target) {
            synchronized (this) {
                // Keyed by the original message class so later messages of that class skip the
                // walk.
                methodCache.put(paramType, targetMethod);
            }
        }
        return targetMethod;

    }

    private final Method findProtoMethod(ProtoWrapper message, Object proxyTarget) {
        Class targetClass = message.getMessage().getClass();
        Method targetMethod = null;

        // check cache for proxyTarget
        if (proxyTarget == target) {
            synchronized (this) {
                targetMethod = methodCache.get(targetClass);
            }
        }

        if (targetMethod != null) {
            return targetMethod;
        }

        // Searches receiveMessage(ProtoWrapper, T) up the inner message's class chain; the first
        // parameter must be declared exactly as ProtoWrapper, so a handler declared with a
        // subclass such as RequestProtoWrapper is not matched.
        while (targetMethod == null && !targetClass.equals(Object.class)) {
            try {
                targetMethod = proxyTarget.getClass().getMethod("receiveMessage",
                        new Class[] { ProtoWrapper.class, targetClass });
            } catch (NoSuchMethodException e) {
                // ignore, message type must match specific method
                // loop back up targetClass
                targetClass = targetClass.getSuperclass();
            }
        }

        // if we were looking at the original target we can cache it
        if (proxyTarget == target) {
            synchronized (this) {
                methodCache.put(targetClass, targetMethod);
            }
        }

        return targetMethod;
    }

    @Override
    public String toString() {
        return super.toString() + ": target=" + target;
    }

}
