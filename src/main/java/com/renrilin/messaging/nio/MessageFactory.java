package com.renrilin.messaging.nio;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.IMessageFactory;
import com.renrilin.messaging.ProtoFactory;
import com.renrilin.protos.MessageIdMap;

import java.util.HashMap;

/**
 * Maps message type ids to the classes to instantiate. Ids known to MessageIdMap take precedence:
 * they are always built from the proto registry, wrapped, and never added to typeMap.
 */
class MessageFactory implements IMessageFactory {

    private static final Logger log = LoggerFactory.getLogger(MessageFactory.class.getName());

    private final HashMap<Object, Class<?>> typeMap;

    public MessageFactory() {

        typeMap = new HashMap<Object, Class<?>>();
    }

    public void addType(long typeId, Class<?> type) {

        // The cast keeps only the low 16 bits, so typeId 65537 and typeId 1 share key 1. The same
        // truncation is applied in newInstance and hasType.
        Short key = new Short((short)typeId);

        // ignore true duplicates so we can call it multiple times on every session connect
        if (type.equals(typeMap.get(key)) || MessageIdMap.getClassForId(key) != null) {
            if (log.isDebugEnabled()) {
                log.debug("Skipping type - already exists : " + key.shortValue());
            }
            return;
        }

        if (log.isDebugEnabled()) {
            log.debug("Adding type: " + ((short)typeId) + " with class " + type);
        }

        synchronized (typeMap) {

            // if it already exists in the map ensure that its the same as the one being passed
            // in.
            // If not, throw an exception.
            Class<?> currentType = typeMap.get(key);
            if (currentType != null && !currentType.equals(type)) {

                throw new RuntimeException("Unable to add, type mismatch  - typeId=" + typeId
                                           + ", message=" + type + ", existingMessage="
                                           + currentType);
            }

            typeMap.put(key, type);
            // The class is also stored under its name. newInstance and hasType look up by the
            // Short key only.
            typeMap.put(type.getName(), type);
        }
    }

    /**
     * Returns null when the id is unknown or the class cannot be instantiated. In the second case
     * an error is logged, not thrown.
     */
    public IMessage newInstance(long typeId) {

        Short key = new Short((short)typeId);

        // introspect proto registry for message type (id)

        // if these messages were created via protoc we need to look up the proto actual Message
        // type
        // and then wrap it in a ProtoWrapper.
        if (MessageIdMap.getClassForId(key) != null) {
            return ProtoFactory.WrapMessage(MessageIdMap.CreateMessage(key.shortValue()));
        } else // otherwise look up the registered message class
        {
            Class<?> type = null;
            IMessage message = null;

            synchronized (typeMap) {
                type = typeMap.get(key);
            }

            if (type != null) {
                try {
                    // Class.newInstance needs an accessible no-argument constructor.
                    message = (IMessage)type.newInstance();
                } catch (Exception e) {
                    log.error("Unable to instantiate new instance! Missing default constructor? - typeId="
                              + typeId + ", type=" + type);
                }
            }

            return message;
        }
    }

    public boolean hasType(long typeId) {

        Short key = new Short((short)typeId);
        return (typeMap.containsKey(key) || MessageIdMap.getClassForId(key) != null);
    }

    void clear() {

        typeMap.clear();
    }
}
