/*
 * Lets a config item whose value is a HashMap of users keyed by Integer be used directly as a Map.
 * Each Map method fetches the current value with getValue() and delegates to it. The item keeps no
 * map state of its own, so a value replaced through setValue is what later calls operate on.
 */
package com.ixlatra.common.config;

import com.ixlatra.common.User;
import com.renrilin.config.ConfigItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UsersConfigItem extends ConfigItem<HashMap<Integer, User>> implements Map<Integer, User> {

    private static final long serialVersionUID = -8064090883254898852L;

    /**
     * Starts with an empty map, so the delegating methods have something to call on a new item.
     */
    public UsersConfigItem() {
        super(new HashMap<Integer, User>());
    }

    @Override
    public void clear() {
        super.getValue().clear();
    }

    @Override
    public boolean containsKey( final Object key ) {
        return super.getValue().containsKey( key );
    }

    @Override
    public boolean containsValue( final Object value ) {
        return super.getValue().containsValue( value );
    }

    /**
     * entrySet, keySet and values return the HashMap's own views, so removals made through them
     * change the stored value.
     */
    @Override
    public Set<java.util.Map.Entry<Integer, User>> entrySet() {
        return super.getValue().entrySet();
    }

    @Override
    public User get(final Object key) {
        return super.getValue().get( key );
    }

    @Override
    public boolean isEmpty() {
        return super.getValue().isEmpty();
    }

    @Override
    public Set<Integer> keySet() {
        return super.getValue().keySet();
    }

    @Override
    public User put( final Integer key, final User value ) {
        // Returns the previous User for the key, or null if there was none; a duplicate key
        // replaces the earlier entry.
        return super.getValue().put( key, value );
    }

    @Override
    public void putAll( final Map<? extends Integer, ? extends User> t ) {
        super.getValue().putAll( t );
    }

    @Override
    public User remove(final Object key) {
        return super.getValue().remove( key );
    }

    @Override
    public int size() {
        return super.getValue().size();
    }

    @Override
    public Collection<User> values() {
        return super.getValue().values();
    }

}
