/*
 * Bounds a LinkedHashMap to a maximum entry count by dropping its eldest entry whenever an
 * insertion pushes the size past the limit. Eldest means first inserted, unless the four-argument
 * constructor turns on access order, which makes it the least recently used entry.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUMap<K, V> extends LinkedHashMap<K, V> implements Map<K, V>
{
    private static final long serialVersionUID = -2372852909941647159L;

    private int maxsize;

    public LRUMap(int maxsize)
    {
        this.maxsize = maxsize;
    }

    public LRUMap(int maxsize, int initcapacity)
    {
        super(initcapacity);
        this.maxsize = maxsize;
    }

    public LRUMap(int maxsize, int initcapacity, float loadfactor)
    {
        super(initcapacity, loadfactor);
        this.maxsize = maxsize;
    }

    public LRUMap(int maxsize, int initcapacity, float loadfactor, boolean accessorder)
    {
        super(initcapacity, loadfactor, accessorder);
        this.maxsize = maxsize;
    }

    public LRUMap(int maxsize, Map<? extends K, ? extends V> m)
    {
        super(m);
        if (m.size() > maxsize)
        {
            throw new IllegalArgumentException("Input map is larger than max size constraint");
        }
        this.maxsize = maxsize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> entry)
    {
        // LinkedHashMap calls this after an insertion. With maxsize 2, putting a, b and then c
        // leaves the size at 3, so this returns true and a is removed.
        return size() > maxsize;
    }
}
