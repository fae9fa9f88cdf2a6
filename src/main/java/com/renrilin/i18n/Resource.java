/*
 * Provides a LinkedHashMap that can read nested maps with dotted paths such as "a.b.c", walking
 * one map level per segment. get(String) returns "" for a missing value, and get(String, String)
 * returns the given default.
 */
package com.renrilin.i18n;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class Resource extends LinkedHashMap {
    private static final long serialVersionUID = 8757134842012120954L;

    /**
     * Only calls whose key is typed String reach this overload; a key typed Object goes to
     * LinkedHashMap.get, with no path walking and null on a miss.
     */
    public Object get(String key) {
        return get(key, "");
    }

    public Object get(String key, String defaultValue) {
        Object value = get(this, key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Splits at the first dot and recurses; for example, "map2.map3.key3" looks up "map2", then
     * "map3.key3", then "key3". A missing or non-Map step gives null, and a key stored with a dot
     * in it cannot be reached this way.
     */
    private Object get(Map map, String key) {
        Object value = null;
        if(key != null) {
            int ind = key.indexOf('.');
            if(ind > -1) {
                String parKey = key.substring(0, ind);
                String subKey = key.substring(ind+1);
                Object obj = map.get(parKey);
                if(obj instanceof Map) {
                    value = get((Map)obj, subKey);
                }
            } else {
                value = map.get(key);
            }
        }

        return value;

    }



    /**
     * The "key2" lookup returns "" because that key lives only inside map2.
     */
    public static void main(String[] args) {
        Layout42.configureConsoleOnly(Level.DEBUG);
        Logger log = LoggerFactory.getLogger(Resource.class.getName());

        Resource resource = new Resource();
        HashMap map2 = new HashMap();
        resource.put("map2", map2);
        HashMap map3 = new HashMap();
        map2.put("map3", map3);

        resource.put("key1", "value1");
        map2.put("key2", "value2");
        map3.put("key3", "value3");

        log.debug("resource=" + resource);

        log.debug("key1=" + resource.get("key1"));
        log.debug("key2=" + resource.get("key2"));
        log.debug("map2=" + resource.get("map2"));
        log.debug("map2.key2=" + resource.get("map2.key2"));
        log.debug("map2.map3=" + resource.get("map2.map3"));
        log.debug("map2.map3.key3=" + resource.get("map2.map3.key3"));
    }

}
