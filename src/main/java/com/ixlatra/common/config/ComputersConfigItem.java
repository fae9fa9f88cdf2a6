/*
 * Exposes the config item's stored map of Long keys to Computer values through the standard Map
 * interface, so callers read and edit entries with ordinary map calls.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.Computer;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map view over the held HashMap. Every call acts on that map directly and never goes through
 * setValue.
 */
public class ComputersConfigItem extends ConfigItem<HashMap<Long, Computer>> implements Map<Long, Computer> {
    private static final long serialVersionUID = 4181510098842775512L;

    public ComputersConfigItem() {
        // The item starts with an empty map rather than null, so the delegating methods below have
        // a map to act on.
        super(new HashMap<Long, Computer>());
    }

    @Override
    public void clear() {
        super.getValue().clear();
    }

    @Override
    public boolean containsKey(Object key) {
        // A key must be a Long to match; for example, containsKey(5) boxes to Integer and returns
        // false even when 5L is stored.
        return super.getValue().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return super.getValue().containsValue(value);
    }

    @Override
    public Set<Map.Entry<Long, Computer>> entrySet() {
        return super.getValue().entrySet();
    }

    @Override
    public Computer get(Object key) {
        // Null means either no entry or a stored null; use containsKey to tell them apart.
        return super.getValue().get(key);
    }

    @Override
    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    @Override
    public Set<Long> keySet() {
        // The returned view is backed by the map, so removing through it removes entries.
        return super.getValue().keySet();
    }

    @Override
    public Computer put(Long key, Computer value) {
        return super.getValue().put(key, value);
    }

    @Override
    public void putAll(Map<? extends Long, ? extends Computer> t) {
        super.getValue().putAll(t);
    }

    @Override
    public Computer remove(Object key) {
        return super.getValue().remove(key);
    }

    @Override
    public int size() {
        return super.getValue().size();
    }

    @Override
    public Collection<Computer> values() {
        return super.getValue().values();
    }

}
