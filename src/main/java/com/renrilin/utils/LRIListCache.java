package com.renrilin.utils;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class for a last recently inserted cache list. List is limited to max size and values are not removed until list is full. When adding a new value onto the
 * list older values are dropped.
 */
public class LRIListCache<T> extends AbstractList<T> implements Serializable
{
    private static final long serialVersionUID = 5960399295358960100L;
    private final List<T> cache;
    private int maxCapacity = Integer.MAX_VALUE;

    public LRIListCache()
    {
        cache = Collections.synchronizedList(new ArrayList<T>());
    }

    public LRIListCache(int maxCapacity)
    {
        cache = Collections.synchronizedList(new ArrayList<T>());
        this.maxCapacity = maxCapacity;
    }

    public LRIListCache(int initialCapacity, int maxCapacity)
    {
        cache = Collections.synchronizedList(new ArrayList<T>(initialCapacity));
        this.maxCapacity = maxCapacity;
    }

    public LRIListCache(Collection<T> c, int maxCapacity)
    {
        cache = Collections.synchronizedList(new ArrayList<T>(c));
        this.maxCapacity = maxCapacity;
    }

    public int getMaxCapacity()
    {
        return maxCapacity;
    }

    public void setMaxCapacity(int maxCapacity)
    {
        this.maxCapacity = maxCapacity;
    }

    @Override
    public boolean add(T o)
    {
        // A max capacity of zero or below rejects every add.
        if (maxCapacity <= 0)
        {
            return false;
        }
        // Old entries are dropped until there is room. A list built from a larger collection, or
        // whose max was lowered, therefore shrinks to the max on the next add.
        while (cache.size() >= maxCapacity)
        {
            // Holding the list's lock keeps next and remove on the same first element. Example:
            // max 3 with [a,b,c], adding d gives [b,c,d].
            synchronized (cache)
            {
                Iterator<T> iter = iterator();
                iter.next();
                iter.remove();
            }
        }
        return cache.add(o);
    }

    @Override
    public T get(int index)
    {
        return cache.get(index);
    }

    @Override
    public int size()
    {
        return cache.size();
    }

    @Override
    public T remove(int index)
    {
        return cache.remove(index);
    }
}
