package com.renrilin.flash.io;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A container for any methods that are retrieved from the serializer and deserializer.
 */
public class MethodCache {

    /**
     * Keyed by class name plus "get" or "set". Both arrays for a type are sorted by property name
     * and filled in pairs, so index i refers to the same property in each.
     */
    private static final Map<String, Method[]> METHOD_CACHE = new HashMap<String, Method[]>();


    /**
     * Finds the corresponding getter and setter method for all getters and setters of an object type.  Get methods that have no set partner will
     * be ignored...
     *
     * Creates a getters[] and setters[] method array for the type and puts it in the cache.
     */
    public void loadMethods(Class<?> type) {
        // The lock is released during reflection, so two threads may build the same entry. The
        // later put replaces it with equal content.
        synchronized (METHOD_CACHE) {
            String cacheKey = type.getName()+"set";
            if (METHOD_CACHE.containsKey(cacheKey)) {
                return;
            }
        }

        Method[] methods = type.getMethods();
        TreeSet<Method> getMethods = new TreeSet<Method>(new MethodComparator());
        TreeSet<Method> setMethods = new TreeSet<Method>(new MethodComparator());
        String getCacheKey = type.getName()+"get";
        String setCacheKey = type.getName()+"set";

        for (Method setMethod : methods) {
            String name = setMethod.getName();
            if (name.startsWith(Serializer.SET_PREFIX)) {
                // For setSize the property is "Size", looked up as getSize and then as isSize.
                String attribute = name.substring(3);
                try {
                    // Some set() methods don't have a get() method associated, and some get() methods begin with "is" instead of "get..."
                    Method getMethod = null;
                    try {
                        getMethod = type.getMethod(Serializer.GET_PREFIX+attribute);
                    } catch (NoSuchMethodException me) {
                        getMethod = type.getMethod(Serializer.IS_PREFIX+attribute);
                    }
                    Class<?> fieldType = getMethod.getReturnType();

                    // Only cache members whose type is an array, primitive, list or serializable
                    if (fieldType.isArray() || fieldType.isPrimitive() || fieldType.isInstance(new ArrayList<Object>()) || Serializable.class.isAssignableFrom(fieldType)) {
                        getMethods.add(getMethod);
                        setMethods.add(setMethod);
                    }
                } catch (Exception e) {
                    // Do nothing...skip this bad member.
                }
            }
        }


        synchronized (METHOD_CACHE) {
            methods = getMethods.toArray(new Method[getMethods.size()]);
            METHOD_CACHE.put(getCacheKey, methods);
            methods = setMethods.toArray(new Method[setMethods.size()]);
            METHOD_CACHE.put(setCacheKey, methods);
        }
    }


    public Method[] findGetMethods(Class<?> type) {
        String cacheKey = type.getName()+"get";
        Method[] methods;
        synchronized (METHOD_CACHE) {
            if (!METHOD_CACHE.containsKey(cacheKey)) {
                // The lock is reentrant, so loadMethods can lock again here. Other threads wait
                // until the load is done.
                loadMethods(type);
            }
            methods = METHOD_CACHE.get(cacheKey);
        }
        return methods;
    }


    /**
     * Compares method objects
     */
    private static class MethodComparator implements Comparator<Method> {

        /**
         * Strips "is" or any three-letter prefix, so getOpen and isOpen compare equal. A TreeSet
         * keeps only the first method per property name.
         */
        public int compare(Method o1, Method o2) {
            String name1 = o1.getName();
            String name2 = o2.getName();
            name1 = name1.startsWith(Serializer.IS_PREFIX) ? name1.substring(2) : name1.substring(3);
            name2 = name2.startsWith(Serializer.IS_PREFIX) ? name2.substring(2) : name2.substring(3);
            return name1.compareTo(name2);
        }

    }
}
