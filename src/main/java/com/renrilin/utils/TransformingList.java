/*
 * Presents a list whose elements are computed lazily by applying a function to a snapshot of
 * another list, keeping each non-null result in an index-keyed map so later reads of that index
 * reuse it.
 */
package com.renrilin.utils;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.AbstractList;
import java.util.List;

public class TransformingList<F, T> extends AbstractList<T> {

    private List<F> inner;
    private Function<? super F, T> func;
    private TIntObjectMap<T> cache;

    public TransformingList(List<F> inner, Function<? super F, T> func) {
        cache = new TIntObjectHashMap<>();
        // The copy fixes size and contents at construction, so later changes to the caller's list
        // are not seen.
        this.inner = ImmutableList.copyOf(inner);
        this.func = func;
    }

    @Override
    public T get(int index) {
        if (index < 0 || index >= size())
            throw new IndexOutOfBoundsException("List of size " + size() + " doesn't support index of " + index);
        // transformed values are cached per index
        T rv = cache.get(index);
        if (null != rv) { 
            return rv; 
        }
        // A null result is never stored, so the function runs again on every read of that index.
        rv = func.apply(inner.get(index));
        cache.put(index, rv);
        return rv;
    }

    @Override
    public int size() {
        return inner.size();
    }

}
