package com.renrilin.os.mac.io;

/**
 * The Mac disk I/O policies of setiopolicy_np, with their native values.
 */
public enum MacIOPriority {
    IOPOL_DEFAULT(0),
    IOPOL_NORMAL(1),
    IOPOL_PASSIVE(2),
    IOPOL_THROTTLE(3);

    private final int value;

    MacIOPriority(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a value no policy has
     */
    public static MacIOPriority fromValue(int value) {
        for (MacIOPriority p : values()) {
            if (p.value == value) {
                return p;
            }
        }
        throw new IllegalArgumentException("No MacIOPriority for value " + value);
    }
}
