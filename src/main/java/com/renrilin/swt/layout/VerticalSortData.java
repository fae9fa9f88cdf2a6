package com.renrilin.swt.layout;

/**
 * Layout data for VerticalSortLayout: children stack by priority, lowest first.
 */
public class VerticalSortData {

    public final int priority;

    public VerticalSortData(int priority) {
        this.priority = priority;
    }

    /**
     * The enum's order is the priority.
     */
    public VerticalSortData(Enum<?> priority) {
        this(priority.ordinal());
    }
}
