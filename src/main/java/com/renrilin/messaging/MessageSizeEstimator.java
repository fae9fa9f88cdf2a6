/*
 * Gives a rough byte count for values going into a message. sizeOf(Object) chooses an overload by
 * runtime type, and collections add up their elements through it. Null counts as 1 everywhere.
 */
package com.renrilin.messaging;

import java.util.Collection;

/**
 * Rough estimates of how many bytes a value adds to a serialized message.
 */
public class MessageSizeEstimator {
    private static final int OBJECT_OVERHEAD = 8;

    private MessageSizeEstimator() {
    }

    public static int sizeOf(boolean value) {
        return 1;
    }

    public static int sizeOf(long value) {
        return 8;
    }

    public static int sizeOf(String value) {
        // Two bytes for each char plus the overhead: "abc" gives 8 + 6 = 14.
        return value == null ? 1 : OBJECT_OVERHEAD + 2 * value.length();
    }

    private static int sizeOf(byte[] value) {
        return value == null ? 1 : OBJECT_OVERHEAD + value.length;
    }

    public static int sizeOf(Collection<?> values) {
        if (values == null) {
            return 1;
        }
        // Example: ["ab", null] gives 8 + (8 + 4) + 1 = 21.
        int size = OBJECT_OVERHEAD;
        for (Object o : values) {
            size += sizeOf(o);
        }
        return size;
    }

    public static int sizeOf(Object value) {
        if (value == null) {
            return 1;
        } else if (value instanceof IMessageItem) {
            return ((IMessageItem) value).getMessageItemSizeEstimate();
        } else if (value instanceof String) {
            return sizeOf((String) value);
        } else if (value instanceof byte[]) {
            return sizeOf((byte[]) value);
        } else if (value instanceof Collection) {
            return sizeOf((Collection<?>) value);
        }
        // other values (a hash, a number object) count as a small fixed size
        return OBJECT_OVERHEAD + 16;
    }
}
