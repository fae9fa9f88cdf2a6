/*
 * Calls public methods by name through reflection and caches each resolved Method. invoke derives
 * parameter types from the runtime classes of the arguments. getMethod looks them up in a
 * two-level cache, keyed first by class and method name and then by the joined type names, and
 * asks the class itself only on a miss. Because the lookup uses exact runtime classes, a method
 * declared with a primitive or supertype parameter is not found, and NoSuchMethodException
 * propagates. get and the name helpers turn property names into getter names and back.
 */
package com.renrilin.reflect;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.beans.Introspector;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/*
 * Basic approach to Java reflection
 */
public final class MethodInvoker
{
   private static final Logger          log         = LoggerFactory.getLogger(MethodInvoker.class.getName());

   /**
    * Maps "class.method" to an inner map from joined parameter type names to Method; getMethod
    * reads and fills both levels while synchronized on this map.
    */
   private static HashMap               methodCache = new HashMap();

   private MethodInvoker()
   {
   }

   private static String getMethodName(Object obj, String methodName)
   {
      return obj.getClass().getName() + "." + methodName;
   }

   public static Object invoke(Object obj, String methodName) throws Throwable
   {
      return invoke(obj, methodName, null);
   }

   /**
    * A null or empty params array selects the no-arg method, and a null element fails while the
    * types are built. Exceptions thrown by the target are unwrapped, so callers see the method's
    * own exception.
    */
   public static Object invoke(Object o, String methodName, Object params[]) throws Throwable
   {
      Object rv = null;
      Method method = null;
      Class paramTypes[] = buildParamTypes(params);
      if (log.isTraceEnabled()) {
         log.trace("methodName=" + methodName + ", flattened params=" + flattenParamTypes(paramTypes));
      }
      method = getMethod(o, methodName, paramTypes);
      if (method != null) {
         try {
            rv = method.invoke(o, params);
         }
         catch (InvocationTargetException ite) {
            throw ite.getTargetException();
         }
      }
      return rv;
   }

   public static Object get(Object target, String propertyName) throws Throwable
   {
      return invoke(target, toGetter(propertyName));
   }

   public static String toMember(String method)
   {
      return stripPrefix(method);
   }

   public static String toGetter(String member)
   {
      return addPrefix("get", member);
   }

   private static Method getMethod(Object o, String methodName, Class paramTypes[]) throws NoSuchMethodException
   {
      Method m = null;
      String key = getMethodName(o, methodName);
      synchronized(methodCache) {
         HashMap methodsWithSameName = (HashMap)methodCache.get(key);
         if (methodsWithSameName != null) {
            m = (Method)methodsWithSameName.get(flattenParamTypes(paramTypes));
         }
         if (m == null) {
            m = o.getClass().getMethod(methodName, paramTypes);
            if (methodsWithSameName == null) {
               methodsWithSameName = new HashMap();
               methodCache.put(key, methodsWithSameName);
            }
            methodsWithSameName.put(flattenParamTypes(paramTypes), m);
         }
      }
      return m;
   }

   private static Class[] buildParamTypes(Object params[])
   {
      // no params means a no-arg method
      int num = params == null ? 0 : params.length;
      Class types[] = new Class[num];
      for (int i = 0; i < num; i++) {
         types[i] = params[i].getClass();
      }
      return types;
   }

   private static String flattenParamTypes(Class[] paramTypes)
   {
      StringBuffer buffer = new StringBuffer();
      if (paramTypes != null) {
         for (Class element : paramTypes) {
            buffer.append(element.getName());
         }
      }
      return buffer.toString();
   }

   /**
    * Strips the set or get prefix from the string.
    * 
    * @param s
    *           String
    * @return String
    */
   private static String stripPrefix(String s)
   {
      // For example, "getFooBar" becomes "FooBar" and then "fooBar"; decapitalize leaves a name
      // like "URL", whose first two letters are upper case, unchanged.
      if (s.startsWith("set") || s.startsWith("get")) {
         s = s.substring(3);
      }
      return Introspector.decapitalize(s);
   }

   private static String addPrefix(String prefix, String s)
   {
      // Capitalizes only the first character, so "name" with prefix "get" gives "getName"; an
      // empty string throws StringIndexOutOfBoundsException.
      return prefix + s.substring(0, 1).toUpperCase() + s.substring(1);
   }

   public static void main(String[] args) throws Throwable
   {
   }

}
