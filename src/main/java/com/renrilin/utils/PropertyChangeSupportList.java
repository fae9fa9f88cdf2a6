/*
 * Wraps a caller-supplied list so that every mutating call is forwarded to it and then announced
 * through a shared PropertyChangeSupport under one fixed property name. Read-only calls,
 * iterators, list iterators and sublists go straight to the backing list. Each event carries null
 * as the old value and the live backing list as the new value, so listeners read the current
 * contents from the event rather than a before/after pair.
 */
package com.renrilin.utils;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class PropertyChangeSupportList<T> implements List<T>, Serializable {

    private static final long serialVersionUID = 469837240550346774L;

    /**
     * The constructor stores the source list itself, so changes the caller makes to that list
     * directly are visible here but fire no event.
     */
    private List<T> list;
    private PropertyChangeSupport notifier;
    private String property;

    public PropertyChangeSupportList(String property, PropertyChangeSupport notifier, List<T> source) {
        this.property = property;
        this.notifier = notifier;
        this.list = source;
    }

    @Override
    public boolean add(T t) {
        boolean b = list.add(t);
        // With a null old value, PropertyChangeSupport always delivers the event, because it only
        // suppresses events whose old and new values are equal and non-null. Listeners receive the
        // live list, not a snapshot.
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @Override
    public void add(int index, T element) {
        list.add(index, element);
        notifier.firePropertyChange(property, null, list);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(Collection c) {
        // The event fires even when addAll returns false, for example when an empty collection is
        // passed.
        boolean b = list.addAll(c);
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean addAll(int index, Collection c) {
        boolean b = list.addAll(index, c);
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @Override
    public void clear() {
        // The event fires even when the list was already empty.
        list.clear();
        notifier.firePropertyChange(property, null, list);
    }

    @Override
    public boolean contains(Object o) {
        return list.contains(o);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean containsAll(Collection c) {
        return list.containsAll(c);
    }

    public T get(int index) {
        return list.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        // The iterator comes from the backing list, so removals made through it do not reach the
        // notifier.
        return list.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator() {
        return list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        return list.listIterator(index);
    }

    @Override
    public boolean remove(Object o) {
        boolean b = list.remove(o);
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @Override
    public T remove(int index) {
        T t = list.remove(index);
        notifier.firePropertyChange(property, null, list);
        return t;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        boolean b = list.removeAll(c);
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        boolean b = list.retainAll(c);
        notifier.firePropertyChange(property, null, list);
        return b;
    }

    @Override
    public T set(int index, T element) {
        T t = list.set(index, element);
        notifier.firePropertyChange(property, null, list);
        return t;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex) {
        // The sublist is a view on the backing list, and writes through it fire no event.
        return list.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray() {
        return list.toArray();
    }

    @Override
    public Object[] toArray(Object[] a) {
        return list.toArray(a);
    }

}
