package com.renrilin.config;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A map of {@link AConfigMapComponent} values keyed by their id, sorted by key.
 * @see AConfigItem 
 *
 */
public abstract class ConfigMap<K, V extends AConfigMapComponent<K>>  extends AConfigItem {
    private static final long serialVersionUID = -8609386149839469999L;
    private static final Logger log = LoggerFactory.getLogger(ConfigMap.class.getName());

    /** The map of components to their keys 
     */
    private final Map<K, V> map;
    
    /** Set when the map became empty by a removal; reset when an entry is added. */
    private boolean cleared = false;

    public ConfigMap() {
        this(null);
    }
    
    public ConfigMap(Comparator<K> comparator) {
        // With a null comparator keys sort by natural order and must be Comparable; a comparator
        // also decides which keys count as equal.
        map = new TreeMap<K, V>(comparator);
    }

    /** @return
     * {@literal  true} If the map has been cleared.
     */
    public boolean isCleared() {
        // An empty map that never lost an entry by removal reports false.
        return cleared;
    }

    /** @param cleared
     *            Set to {@literal true} if clearing the map.
     */
    void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * Does a map entry exist?
     * 
     * @param k
     * @return {@code true} if a map entry exists, {@code false} if not
     */
    public synchronized boolean containsKey(K k) {
        return map.containsKey(k);
    }

    /**
     * Retrieve a map component
     * 
     * @param k
     * @return a ConfigComponent mapped. May be {@code null}.
     */
    public synchronized V get(K k) {
        return map.get(k);
    }

    /**
     * Add a ConfigComponent to the map. The v ID must not be
     * {@code null}.
     * 
     * @param v
     *            - ConfigComponent to add.
     * @return {@code true} if added correctly, {@code false} if not.
     */
    public synchronized boolean add(V v) {
        // A null id trips the assertion under -ea; otherwise nothing is added and false is
        // returned.
        if (v.getId() == null) {
            assert false;
            return false;
        }
        // Events fire only when a new key went in.
        boolean added = addEntry(v);
        if (added) {
            publishChangeEvents();
        }
        return added;
    }

    /**
     * Use this to remove a ConfigComponent instance. It is a convenience
     * method that just calls {@link #remove(Object k)} with v.getID().
     *
     * @param v
     *            the v to remove.
     */
    public void remove(V v) {
        // Removal is by id, so any value with the same id removes the stored entry.
        remove(v.getId());
    }

    /**
     * Remove a mapped ConfigComponent via removing the mapping in the map.
     * 
     * @param k
     * @return {@code true} if removed correctly, {@code false} if not.
     */
    public synchronized boolean remove(K k) {
        boolean removed = removeEntry(k);
        if (removed) {
            publishChangeEvents();
        }
        return removed;
    }

    /**
     * Add a ConfigComponent from the XML persistence. Does not publish
     * change events.
     * 
     * @param v
     *            - ConfigComponent to add.
     * @return {@code true} if added correctly, {@code false} if not.
     */
    boolean addFromXml(V v) {
        // Same lock and replace rules as add, but no events; notifyUpdateFromXml can send them
        // once afterwards.
        return addEntry(v);
    }

    /**
     * Remove a mapped ConfigComponent via removing the mapping in the
     * map. Does not publish change events.
     * 
     * @param k
     * @return {@code true} if removed correctly, {@code false} if not.
     */
    boolean removeFromXml(K k) {
        return removeEntry(k);
    }

    // Failure cases are logged at WARN here. Using a boolean return value instead of exceptions b/c this is an
    // internal method. So be sure to check rc and handle failure case.
    /**
     * Add a value instance to the map, without regard to publishing state. Caller must
     * perform guard clauses and other various checks.
     * 
     * @param v
     *            - the value to add to the map
     * @return true - if the map did not already contain the key of the value
     *         false - otherwise.
     */
    protected synchronized boolean addEntry(V v) {
        if (isLocked()) {
            log.warn("ConfigMap is locked when adding value=" + v + ", " + this);
            return false;
        }

        // put runs before the check, so an existing key's value is replaced while false is
        // returned and no event is sent. Example: adding a with id 1, then b with id 1, leaves b
        // stored.
        V prev = map.put(v.getId(), v);
        boolean added = prev == null;

        if (added) {
            // Only a new key resets the flag; replacing an existing key leaves it as it was.
            cleared = false;
        }
        return added;
    }

    /** Removes the entry for the key unless locked. */
    private synchronized boolean removeEntry(K k) {
        if (isLocked()) {
            log.warn("ConfigMap is locked when removing key=" + k + ", " + this);
            return false;
        }

        V o = map.remove(k);

        boolean removed = o != null;
        if (!removed) {
            return false;
        }

        // Set only when this removal emptied the map, e.g. removing the sole entry.
        if (map.isEmpty()) {
            cleared = true;
        }
        return removed;
    }

    /**
     * Notify any listeners of an update.
     * 
     * @see AConfigItem#publishChangeEvents()
     */
    void notifyUpdateFromXml() {
        super.publishChangeEvents();
    }

    /** Removes all entries. */
    public synchronized void clear() {
        // clear does not check the lock, does not set cleared and sends no events.
        map.clear();
    }

    public synchronized int size() {
        return map.size();
    }

    public synchronized boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Get the key set which is a <b>copy</b> of the keys mapped to ConfigComponents.
     * 
     * @return a list of the keys currently in the map
     */
    public synchronized List<K> keySet() {
        // Copied under the lock; later changes to the map do not show in the returned list.
        return new ArrayList<K>(map.keySet());
    }

    /**
     * Get a <b>copy</b> of the values from the map.
     * 
     * @return a list of the ConfigComponents in the map.
     */
    public synchronized List<V> values() {
        return new ArrayList<V>(map.values());
    }

    /**
     * Get the K type
     * 
     * @return the K type
     */
    @SuppressWarnings("unchecked")
    public Class<K> getKeyType() {
        Type[] types = getParameterizedTypes();
        // getGenericSuperclass only sees the immediate superclass, so this needs a class declared
        // like extends ConfigMap<Long, Foo>; a deeper subclass or a raw type fails the assertion
        // or the cast.
        return (Class<K>) types[0];
    }

    /**
     * Get the V type
     * 
     * @return the V type
     */
    @SuppressWarnings("unchecked")
    public Class<V> getValueType() {
        Type[] types = getParameterizedTypes();
        return (Class<V>) types[1];
    }

    private Type[] getParameterizedTypes() {
        Type type = getClass().getGenericSuperclass();
        assert type instanceof ParameterizedType;

        Type[] types = ((ParameterizedType) type).getActualTypeArguments();
        assert types.length == 2;
        return types;
    }

    @Override
    public ConfigMap<K, V> setLocked(boolean locked) {
        return (ConfigMap) super.setLocked(locked);
    }

    @Override
    public ConfigMap<K, V> setPublish(boolean publish) {
        return (ConfigMap) super.setPublish(publish);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ConfigMap) {
            ConfigMap them = (ConfigMap) obj;
            // Compares entries only; the lock, publish and cleared flags are ignored.
            return map.equals(them.map);
        }
        return super.equals(obj);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getClass().getSimpleName()).append("@").append(hashCode()).append("[ ");
        buffer.append("map = ").append(map);
        if (cleared) {
            buffer.append("cleared = true");
        }
        buffer.append("]");
        return buffer.toString();
    }
}
