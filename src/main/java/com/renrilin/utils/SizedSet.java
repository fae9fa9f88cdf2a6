package com.renrilin.utils;

import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Insertion-ordered set that evicts its oldest entry once it fills. It is not synchronized.
 */
public class SizedSet<T> {
    private int size;
    private LinkedHashSet<T> items = new LinkedHashSet<T>();

    public SizedSet(int size) {
        this.size = size;
    }

    public boolean add(T item) {
        boolean added = this.items.add(item);

        // if the item was added to the set, and the set has grown past its desired size, remove the head of the set so it
        // does not get any larger
        if (added && this.items.size() > size) {
            Iterator<T> i = this.items.iterator();
            i.next();
            i.remove();
        }
        return added;
    }

    public boolean remove(T item) {
        return this.items.remove(item);
    }

    public boolean contains(T item) {
        return this.items.contains(item);
    }

    public void clear() {
        this.items.clear();
    }

}
