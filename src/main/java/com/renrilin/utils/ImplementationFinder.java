/*
 * Finds classes that can be assigned to a given class or interface and are not themselves
 * interfaces, by supplying the match test that the inherited ClassFinder search applies. The
 * target must be non-null and is stored together with an optional path filter.
 */
package com.renrilin.utils;

import com.renrilin.auth.IRole;
import com.renrilin.exception.DebugRuntimeException;

/**
 * A ClassFinder that searches the current classpath for classes that implement an specified interface or extend a
 * specified super class.
 * 
 *
 */
public class ImplementationFinder<T extends Class> extends ClassFinder {

    protected T interfaceClass = null;

    public ImplementationFinder(T interfaceClass) {
        this(interfaceClass, null);
    }

    public ImplementationFinder(T interfaceClass, String filter) {
        if (interfaceClass == null) {
            throw new DebugRuntimeException("Invalid parameter; interfaceClass is null");
        }
        this.interfaceClass = interfaceClass;
        // The one-argument constructor passes null here.
        pathFilter = filter;
    }

    @Override
    public boolean isMatch(@SuppressWarnings("rawtypes") Class c) {
        // isAssignableFrom also holds for the target class itself, so a non-interface target
        // matches itself. Abstract classes are not excluded.
        return interfaceClass.isAssignableFrom(c) && !c.isInterface();
    }

    @SuppressWarnings("rawtypes")
    public static void main(String[] args) {
        ImplementationFinder cf = new ImplementationFinder(IRole.class, "com.renrilin");
        for (Object c : cf.getClasses()) {
            System.out.println(c.toString());
        }
    }
}
