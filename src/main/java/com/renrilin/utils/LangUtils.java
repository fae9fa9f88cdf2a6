package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.perm.C42PermissionSync;
import com.renrilin.perm.C42Scope;
import com.renrilin.utils.option.Option;
import com.renrilin.utils.option.Some;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.math.RandomUtils;

/**
 * This class contains useful collection oriented methods that extend the (base), collection-oriented interfaces
 * and provide utility pragmatics on those interfaces.    This class expects that all appropriate input parameters are
 * passed in and has functionality to support some nulls.    This class is stateless.
 */
public class LangUtils {

    private static final Pattern WHITESPACE = Pattern.compile(".*\\s.*");
    private static final Pattern SLASHES = Pattern.compile(".*[\\/\\\\].*");
    private static final Pattern NUMERIC = Pattern.compile("\\d+");

    private LangUtils() {
    }

    public static boolean hasKey(Integer id) {
        // Only positive ids count as keys. Null, 0 and negatives do not.
        return id != null && id.intValue() > 0;
    }

    public static boolean hasValue(String str) {
        return length(str) > 0;
    }

    public static boolean hasValue(Option option) {
        // Only a Some holding a non-null value counts. A held String must also have non-whitespace
        // content, so Some("  ") is false.
        boolean hasValue = option instanceof Some && option.get() != null;
        if (hasValue) {
            Object o = option.get();
            if (o instanceof String) {
                hasValue = hasValue((String) o);
            }
        }
        return hasValue;
    }

    /**
     * This method will return the length of the trimmed string or 0 if the string is null.
     */
    public static int length(String str) {
        // Whitespace-only strings count as length 0, so hasValue(" ") is false.
        return str != null ? str.trim().length() : 0;
    }

    /**
     * returns true if the string consists only of digits
     */
    public static boolean isNumeric(String str) {
        if (str == null)
            return false;
        // Without UNICODE_CHARACTER_CLASS, \d matches only ASCII 0-9. The empty string, a sign or
        // a decimal point gives false.
        return NUMERIC.matcher(str).matches();
    }

    public static String getClassShortName(Class<?> cls) {
        String shortName = cls.getName();
        int index = shortName.lastIndexOf('.');
        if (index >= 0) {
            // Only the package prefix is removed. A nested class keeps its binary name, such as
            // Outer$Inner.
            shortName = shortName.substring(index + 1);
        }

        return shortName;
    }

    public static C42Scope.Scope getScope(Object o) {
        // Classes without the annotation default to BOTH. The argument may be a Class or an
        // instance of it.
        C42Scope.Scope scope = C42Scope.Scope.BOTH;

        Class c = (o instanceof Class) ? (Class) o : o.getClass();

        if (c.isAnnotationPresent(C42Scope.class)) {
            C42Scope annotation = (C42Scope) c.getAnnotation(C42Scope.class);
            scope = annotation.value();
        }

        return scope;
    }

    public static C42PermissionSync.Destination getSync(Object o) {
        // Classes without the annotation default to FULL.
        C42PermissionSync.Destination destination = C42PermissionSync.Destination.FULL;

        Class c = (o instanceof Class) ? (Class) o : o.getClass();

        if (c.isAnnotationPresent(C42PermissionSync.class)) {
            C42PermissionSync annotation = (C42PermissionSync) c.getAnnotation(C42PermissionSync.class);
            destination = annotation.value();
        }

        return destination;
    }

    public static String getSyncSubstitute(Object o) {
        // Classes without the annotation give null.
        String substitution = null;

        Class c = (o instanceof Class) ? (Class) o : o.getClass();

        if (c.isAnnotationPresent(C42PermissionSync.class)) {
            C42PermissionSync annotation = (C42PermissionSync) c.getAnnotation(C42PermissionSync.class);
            substitution = annotation.substitution();
        }

        return substitution;
    }

    public static Object getFactory(Class<?> factoryInterface, String defaultFactory) {
        Object factory = null;
        String factoryName = null;
        try {
            String packageName = factoryInterface.getPackage().getName();
            // Example: an interface in package com.renrilin.foo gives the key c42.foo.factory.
            // Packages outside com.renrilin keep their full name in the key.
            String key = packageName.replaceAll("^com\\.code42", "c42") + ".factory";

            factoryName = SystemProperties.getOptional(key, defaultFactory);
            if (factoryName == null) {
                throw new Exception("No factory defined.");
            }

            Class<?> cls = Class.forName(factoryName);
            factory = cls.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), "factoryInterface=" +
                getClassShortName(factoryInterface), "factoryName=" + factoryName);
        }

        return factory;
    }

    public static void registerImpl(Class<?> interfacee, Class<?> impl) {
        // The key is the same shortened name that getImplClass tries second. Example:
        // com.renrilin.a.B becomes c42.a.B.
        String formBuilderKey = interfacee.getName().replaceAll("^com\\.code42", "c42");
        System.setProperty(formBuilderKey, impl.getName());
    }

    public static Object getImpl(Class<?> interfacee) {
        return getImpl(interfacee, null);
    }

    public static Object getImpl(Class<?> interfacee, String defaultImplName) {
        Object implObject = null;
        Class<?> implClass = getImplClass(interfacee.getName(), defaultImplName);
        try {
            implObject = implClass.newInstance();
        } catch (Exception e) {
            throw new DebugRuntimeException("Unable to instantiate, " + e.getMessage(), "interface=" + interfacee,
                "defaultImplName=" + defaultImplName, "implName=" + implClass.getName());
        }
        return implObject;
    }

    public static Class<?> getImplClass(Class<?> interfacee, Class<?> defaultClass) {
        String interfaceName = interfacee.getName();

        return getImplClass(interfaceName, defaultClass.getName());
    }

    /**
     * The lookup order matters. First the full interface name is tried as a property, with no
     * default. Then the name with a leading com.renrilin shortened to c42 is tried, and only that
     * lookup falls back to defaultClassname. registerImpl writes the shortened key, so a property
     * set under the full name overrides a registered class.
     */
    public static Class<?> getImplClass(String propertyName, String defaultClassname) {
        Class implClass = null;
        String implClassName = null;

        try {
            implClassName = SystemProperties.getOptional(propertyName);
            if (implClassName == null) {
                // fall back to the shortened "c42" property name
                String newPropertyName = propertyName.replaceAll("^com\\.code42", "c42");
                implClassName = SystemProperties.getOptional(newPropertyName, defaultClassname);
            }
            if (implClassName == null) {
                throw new Exception("No implementation class defined. Error- a default should have been provided.");
            }
            implClass = Class.forName(implClassName);
        } catch (Throwable t) {
            throw new DebugRuntimeException("Unable to find implementation class, " + t.getMessage(), "propertyName=" +
                propertyName, "defaultClassname=" + defaultClassname, "implClassname=" + implClassName);

        }

        return implClass;
    }

    public static void copyInputStream(InputStream in, OutputStream out)
        throws IOException {
        if (in == null || out == null)
            return;

        try {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 only at end of stream, so a zero-length read just loops again.
            while ((len = in.read(buffer)) >= 0)
                out.write(buffer, 0, len);
        } finally {
            // Both streams are closed here, after the copy ends or fails. If either argument is null, nothing
            // is read and neither stream is closed.
            try {
                in.close();
            } finally {
                out.close();
            }
        }
    }

    public static String toString(MatchResult mr) {
        StringBuilder str = new StringBuilder("MatchResult[");
        str.append("groupCount=").append(mr.groupCount());
        // The bound is inclusive because group 0 is the whole match and groups run 1..groupCount.
        for (int i = 0; i <= mr.groupCount(); i++) {
            str.append(", group(").append(i).append(")='").append(mr.group(i)).append("'");
        }
        str.append("]");

        return str.toString();
    }

    public static String toString(Map map) {
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    public static String mapToString(Map map) {
        return mapToString(map, "[ ", "=", ", ", " ]");
    }

    /**
     * Typical usage:<br>
     * <code>Map m = new HashMap();</code><br>
     * <code>System.out.println(LangUtils.toString( m, "{ ", ":", ", ", " }" );</code><br>
     * <code>prints { key1: value1, key2: value2 }</code>
     *
     * @param map The map to print.
     * @param prefix Printed first.
     * @param nameValueSeparator Printed between name value pairs.
     * @param pairSeparator Printed between pairs.
     * @param suffix Printed last.
     */
    public static String toString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
        return mapToString(map, prefix, nameValueSeparator, pairSeparator, suffix);
    }

    /**
     * Typical usage:<br>
     * <code>Map m = new HashMap();</code><br>
     * <code>System.out.println(LangUtils.mapToString( m, "{ ", ":", ", ", " }" );</code><br>
     * <code>prints { key1: value1, key2: value2 }</code>
     *
     * @param map The map to print.
     * @param prefix Printed first.
     * @param nameValueSeparator Printed between name value pairs.
     * @param pairSeparator Printed between pairs.
     * @param suffix Printed last.
     */
    public static String mapToString(Map map, String prefix, String nameValueSeparator, String pairSeparator, String suffix) {
        StringBuilder buf = new StringBuilder(prefix);
        Iterator iter = map.entrySet().iterator();
        // Pairs follow the map's own iteration order, and null keys or values print as null.
        while (iter.hasNext()) {
            Map.Entry entry = ((Map.Entry) iter.next());
            buf.append(String.valueOf(entry.getKey()));
            buf.append(nameValueSeparator);
            buf.append(String.valueOf(entry.getValue()));
            if (iter.hasNext()) {
                buf.append(pairSeparator);
            }
        }
        buf.append(suffix);
        return buf.toString();
    }

    /**
     * This method will convert a list of integers into an integer array for parameter passing, for instance, etc.
     */
    public static int[] listOfIntegersToIntArray(Collection<Integer> integers) {
        if (integers == null) {
            return null;
        }
        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer integer : integers) {
            // Auto-unboxing throws NullPointerException on a null element.
            ints[i] = integer;
            i++;
        }
        return ints;
    }

    /**
     * This method will convert a list of longs into an long array for parameter passing, for instance, etc.   Otherwise the
     * individual array elements are auto-boxed.
     */
    public static long[] listOfLongsToLongArray(List<Long> longs) {
        if (longs == null) {
            return null;
        }
        long[] longArray = new long[longs.size()];
        for (int i = 0; i < longArray.length; i++) {
            longArray[i] = longs.get(i);
        }
        return longArray;
    }

    /**
     * Check for a non-null collection with elements
     */
    public static boolean hasElements(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    /**
     * Check for a non-null map with entries
     */
    public static boolean hasElements(Map<?, ?> c) {
        return c != null && !c.isEmpty();
    }

    public static String toString(Collection<?> c) {
        return toString(c, ",");
    }

    public static String toStringSingleQuoted(Collection<?> c) {
        return toString(c, "", ",", "", "'", "'");
    }

    public static String toString(Collection<?> c, String separator) {
        return toString(c, "", separator, "");
    }

    public static String toString(Collection<?> c, String separator, int maxValues) {
        return toString(c, "", separator, "", "", "", maxValues);
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix) {
        return toString(c, prefix, separator, suffix, "", "");
    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix,
        String itemPrefix, String itemSuffix) {
        return toString(c, prefix, separator, suffix, itemPrefix, itemSuffix, -1);

    }

    public static String toString(Collection<?> c, String prefix, String separator, String suffix,
        String itemPrefix, String itemSuffix, int maxValues) {

        if (c == null) {
            return null;
        }

        // An empty collection gives "" with no prefix or suffix. A null collection gives null.
        if (c.isEmpty()) {
            return "";
        }

        StringBuilder str = new StringBuilder();

        // The prefix and suffix are only written when they contain non-whitespace, so a prefix of
        // " " is dropped. The item prefix and item suffix are always written.
        if (hasValue(prefix)) {
            str.append(prefix);
        }

        int i = 0;
        Iterator<?> iter = c.iterator();
        while (iter.hasNext()) {

            // The post-increment counts items already written. Five items with maxValues 2 give
            // a,b,... (3 more), because the separator after b is appended before the limit is hit.
            // A maxValues of 0 or less means no limit.
            if (maxValues > 0 && i++ >= maxValues) {
                str.append("... (");
                str.append(c.size() - maxValues);
                str.append(" more)");
                break;
            }

            Object o = iter.next();
            str.append(itemPrefix).append(String.valueOf(o)).append(itemSuffix);

            if (iter.hasNext()) {
                str.append(separator);
            }
        }

        if (hasValue(suffix)) {
            str.append(suffix);
        }

        return str.toString();
    }

    /**
     * Utility method to convert a string to a collection. The string is comma separated and each string element is added to a
     * collection.
     *
     * @param c the collection which will be returned with elements.
     */
    public static Collection<String> toCollection(String str, Collection<String> c) {

        if (!hasValue(str)) {
            return c;
        }

        // Pieces that are blank after trimming are skipped, but kept pieces are not trimmed.
        // Example: "a, ,b,c " gives a, b and "c " with its trailing space.
        String[] split = str.split("[,]");
        for (String s : split) {
            if (hasValue(s))
                c.add(s);
        }

        return c;
    }

    public static Collection toCollection(Object[] objects) {

        if (objects == null) {
            // Null input gives the immutable Collections.EMPTY_LIST. Any other input gives a new
            // modifiable list.
            return Collections.EMPTY_LIST;
        }

        List collection = new ArrayList(objects.length);

        for (Object object : objects) {
            collection.add(object);
        }

        return collection;
    }

    public static List<String> toList(String str) {
        List<String> c = new ArrayList<String>();
        toCollection(str, c);
        return c;
    }

    public static Set<String> toStringSet(Set<? extends Enum> enumSet) {
        Set<String> s = new LinkedHashSet<String>();
        for (Enum<?> e : enumSet) {
            s.add(e.name());
        }
        return s;
    }

    public static boolean isUrl(String str) {
        return str != null &&
            (str.startsWith("http://") || str.startsWith("https://") || str.startsWith("ftp://"));
    }

    public static int findLongestWord(String text) {
        return findLongestWord(text, "\\s");
    }

    public static int findLongestWord(String text, String regex) {
        int l = 0;
        if (text != null) {
            // Consecutive separators produce empty tokens, which never raise the maximum. A null
            // text gives 0.
            String[] tokens = text.split(regex);
            for (String element : tokens) {
                if (element.length() > l) {
                    l = element.length();
                }
            }
        }
        return l;
    }

    public static String nullCheck(String value, String defaultValue) {
        // Never returns null. When both arguments are null the result is "".
        return value != null ? value : defaultValue != null ? defaultValue : "";
    }

    public static String toString(int[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder("[");
        for (int element : array) {
            buf.append(element).append(", ");
        }
        // This strips the trailing ", " after the last element. For an empty array the buffer is
        // just "[", which is shorter than 2, so nothing is stripped and the result is "[]".
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    public static String toString(long[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder("[");
        for (long element : array) {
            buf.append(element).append(", ");
        }
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    public static String toString(String[] strArray) {
        if (strArray == null) {
            return null;
        }

        List<String> strList = Arrays.asList(strArray);
        return toString(strList, "[", ", ", "]");
    }

    public static String toString(String[] strArray, String prefix,
        String separator, String suffix) {
        if (strArray == null) {
            return null;
        }

        List<String> strList = Arrays.asList(strArray);
        return toString(strList, prefix, separator, suffix);
    }

    public static String toString(double[] array) {
        if (array == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder("[");
        for (double element : array) {
            buf.append(element).append(", ");
        }
        stripLast(buf, 2);
        buf.append("]");
        return buf.toString();
    }

    private static void stripLast(StringBuilder buf, int numToStrip) {
        int len = buf.length();
        // Only strips when the buffer holds at least numToStrip chars. This keeps replace from
        // going below index 0.
        if (len >= numToStrip) {
            buf.replace(len - numToStrip, len, "");
        }
    }

    public static String dumpStack(Throwable t) {
        ByteArrayOutputStream baOut = new ByteArrayOutputStream(1024);
        PrintStream ps = null;

        ps = new PrintStream(baOut);
        t.printStackTrace(ps);
        ps.flush();
        ps.close();

        return baOut.toString();
    }

    public static String[] split(String line, char DELIM) {
        return split(line, DELIM + "");
    }

    /**
     * Quoted runs are rejoined. A token that starts with a double quote opens a run, and later
     * tokens are appended to it with DELIM until the run ends with a quote. Example: a "b c" d
     * split on " " gives [a, b c, d]. Tokens are trimmed, and StringTokenizer treats each char of
     * DELIM as a delimiter, so runs of delimiters never yield empty tokens.
     */
    public static String[] split(String line, String DELIM) {
        ArrayList<String> cmds = new ArrayList<String>();

        if (line == null) {
            return null;
        }

        StringTokenizer tokenizer = new StringTokenizer(line, DELIM);
        String combine = null;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (combine == null) {
                if (token.startsWith("\"")) {
                    combine = token.substring(1);
                }
            } else {
                combine += DELIM + token;
            }
            // A single token such as "x" both opens and closes here, giving x. If a run never
            // closes, its tokens never reach cmds.
            if (combine != null && combine.endsWith("\"")) {
                token = combine.substring(0, combine.length() - 1);
                combine = null;
            }
            // While a run is open, tokens are only collected and nothing is added to the result.
            if (combine == null) {
                cmds.add(token);
            }
        }
        return cmds.toArray(new String[cmds.size()]);
    }

    /**
     * Convenience methods
     */
    public static String join(Collection<String> c, String separator) {
        return toString(c, separator);
    }

    public static List<String> split(String src) {

        if (src == null) {
            // A null source returns the shared immutable empty list. Any other input returns a new
            // ArrayList that the caller may modify.
            return Collections.EMPTY_LIST;
        }

        // Any of comma, semicolon or colon separates. String.split drops trailing empty pieces but
        // keeps inner ones, so "a;;b;" gives [a, "", b].
        String[] components = src.split("[\\,\\;\\:]");

        for (int i = 0; i < components.length; i++) {
            components[i] = components[i].trim();
        }

        return new ArrayList<String>(Arrays.asList(components));
    }

    /**
     * This method will search an original string for a pattern and will return a total count of occurrences.    Overlapping
     * matches are excluded.
     *
     * @param delim The delimiter to count within the original
     * @return the non-overlapping count of non-overlapping occurrences of the given delimiter within the original string
     */
    public static int count(String original, String delim) {
        int count = 0;
        if (hasValue(original) && hasValue(delim)) {
            // The search resumes after the end of each match, so matches never overlap. Example:
            // count("aaaa", "aa") is 2, not 3. A null, empty or whitespace-only original or delim
            // gives 0.
            int i = original.indexOf(delim);
            while (i >= 0 && i < original.length()) {
                count++;
                i += delim.length();
                i = original.indexOf(delim, i);
            }
        }
        return count;
    }

    public static boolean hasElements(Object[] array) {
        return array != null && array.length > 0;
    }

    @SuppressWarnings({ "unchecked" })
    public static int compare(Comparable c1, Comparable c2, boolean nullsHigh) {

        if (c1 == null) {
            // With nullsHigh, null sorts after every non-null value. Two nulls are equal.
            return c2 == null ? 0 : nullsHigh ? 1 : -1;
        }

        if (c2 == null) {
            return nullsHigh ? -1 : 1;
        }

        return c1.compareTo(c2);
    }

    public static int compare(int v1, int v2) {
        return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
    }

    public static int compare(long v1, long v2) {
        return v1 < v2 ? -1 : v1 == v2 ? 0 : 1;
    }

    public static int compare(boolean v1, boolean v2) {
        return v1 == v2 ? 0 : v1 ? 1 : -1;
    }

    public static boolean after(Date lvalue, Date rvalue, boolean nullsAreBefore) {

        if (lvalue == null && rvalue == null) {
            return false;
        }

        // With nullsAreBefore, null counts as the earliest date, so a non-null lvalue is after a
        // null rvalue and a null lvalue is never after anything.
        if (lvalue == null && rvalue != null) {
            return !nullsAreBefore;
        }

        if (lvalue != null && rvalue == null) {
            return nullsAreBefore;
        }

        return lvalue.compareTo(rvalue) > 0;

    }

    /**
     * With trueToEnd, true sorts after false; otherwise true sorts first.
     */
    public static int compare(boolean b1, boolean b2, boolean trueToEnd) {
        if (b1 == b2) {
            return 0;
        }

        int rvalue = -1;

        // 1, 1 = 0
        // 0, 0 = 0
        // 0, 1 = -1
        // 1, 0 = 1
        if (b1) {
            rvalue = 1;
        }

        // 1, 1 = 0
        // 0, 0 = 0
        // 0, 1 = 1
        // 1, 0 = -1
        if (!trueToEnd) {
            rvalue *= -1;
        }
        return rvalue;
    }

    @SuppressWarnings({ "ObjectEquality" })
    public static boolean equals(Object o1, Object o2) {

        if (o1 == null) {
            return o2 == null;
        }

        if (o2 == null) {
            return false;
        }

        return o1.equals(o2);
    }

    /**
     * In order to use pass-by-value rather than pass-by-reference for the values of the list
     *
     * @return new list holding a copy of the elements from start to the end of the list.
     */
    public static <T> List<T> slice(List<T> list, int start) {
        // A start at or past the end gives an empty list. A negative start is rejected by subList
        // with IndexOutOfBoundsException.
        if (start >= list.size())
            return new ArrayList<T>(0);
        return slice(list, start, list.size());
    }

    /**
     * In order to use pass-by-value rather than pass-by-reference for the values of the list
     *
     * @return new list holding a copy of the elements from start up to (but excluding) end, with end limited to the list
     *         size.
     */
    public static <T> List<T> slice(List<T> list, int start, int end) {
        if (start >= list.size())
            return new ArrayList<T>(0);
        // Only end is clamped. An end below start is rejected by subList.
        end = Math.min(end, list.size());
        return new ArrayList<T>(list.subList(start, end));
    }

    /**
     * @return true if ints contains the searchTerm
     */
    public static boolean in(int searchTerm, int... ints) {
        for (int element : ints) {
            if (searchTerm == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * <pre>
     * {@link LangUtils#in(int, int...)}
     * </pre>
     *
     * @return true if ints contains the searchTerm
     */
    public static boolean in(int searchTerm, Collection<Integer> ints) {
        // Each element is unboxed, so a null element throws NullPointerException.
        Integer[] integerArray = ints.toArray(new Integer[0]);
        int[] intArray = new int[ints.size()];
        for (int i = 0; i < integerArray.length; i++) {
            intArray[i] = integerArray[i];
        }
        return in(searchTerm, intArray);
    }

    /**
     * In order to make sense out of a numeric lists
     *
     * @return true if longs contains the long searchTerm
     */
    public static boolean in(long searchTerm, long[] longs) {
        for (long element : longs) {
            if (searchTerm == element) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method will take a string and effectively remove digits at the end of the string.
     *
     */
    public static String removeTrailingDigits(String src) {
        if (src.matches(".*\\d+")) {
            // Only the final run of digits is removed. Example: a1b23 becomes a1b, and 123 becomes
            // "". A null src throws.
            src = src.replaceAll("\\d+$", "");
        }
        return src;
    }

    /**
     * <pre>
     * {@link LangUtils#in(String, String...)}
     * </pre>
     *
     * @param searchTerm the search strng
     * @param enums the enums whose names are searched
     * @return true if the enum names contain the searchterm. (case insensitive)
     */
    public static boolean in(String searchTerm, Enum[] enums) {
        String[] strings = new String[enums.length];
        for (int i = 0; i < enums.length; i++)
            strings[i] = enums[i].name();

        return in(searchTerm, strings);
    }

    public final static boolean in(Enum search, Enum[] enums) {

        boolean in = false;

        if (search == null || enums.length <= 0) {
            return in;
        }

        for (Enum e : enums) {
            // Identity comparison is enough because each enum constant is a single instance.
            if (e == search) {
                in = true;
                break;
            }
        }

        return in;

    }

    /**
     * In order to make sense out of a boolean query when working against multiple strings
     *
     * @param searchTerm the search strng
     * @return true if strings contains the searchterm. (case insensitive)
     */
    public static boolean in(String searchTerm, String... strings) {
        boolean result = false;

        if (strings == null || strings.length == 0) {
            return result;
        }

        for (String element : strings) {

            // A null search term matches a null element. Otherwise elements are compared ignoring
            // case.
            if (element == null && searchTerm == null) {
                result = true;
                break;
            }

            if (element != null && element.equalsIgnoreCase(searchTerm)) {
                result = true;
                break;
            }

        }
        return result;
    }

    /**
     * In order to make sense out of a boolean query when working against multiple collections of strings
     *
     * @param searchTerms arbitrary list of search terms to test, if any of them are in 'strings' this will return true
     * @param strings the subject list to test with
     * @return true if any of searchTerms are in strings (case insensitive)
     */
    public static boolean in(String[] searchTerms, String... strings) {
        boolean in = false;
        for (String string : searchTerms) {
            if (LangUtils.in(string, strings)) {
                in = true;
                break;
            }
        }
        return in;
    }

    /**
     * This method will return a given array of enums as an array of enum names.
     *
     *
     * @param enums An arbitrary list of enums for which to retrive the array of strings.
     */
    public static String[] getEnumNames(Enum... enums) {
        String[] names = new String[enums.length];
        for (int i = 0; i < enums.length; i++) {
            names[i] = enums[i].name();
        }

        return names;
    }

    /**
     * This method will determine whether a string contains whitespace.    invalid input is false by definition.
     */
    public static boolean hasWhitespace(String src) {
        boolean result = false;
        if (src != null) {
            if (WHITESPACE.matcher(src).matches()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * This method will determine whether a string contains slashes or backslashes.    invalid input is false by definition.
     */
    public static boolean hasSlashes(String src) {
        boolean result = false;
        if (src != null) {
            if (SLASHES.matcher(src).matches()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * This method will take a literal (non-regex) delimiter and replace the first occurence with the given replacement
     * string, taken literally as well.
     */
    public static String replaceFirst(String original, String delimiter, String replacement) {
        // Both the delimiter and the replacement are taken literally, so regex characters and $ or
        // \ in either have no special meaning.
        String safeReplacement = Matcher.quoteReplacement(replacement);
        return Pattern.compile(delimiter, Pattern.LITERAL).matcher(original).replaceFirst(safeReplacement);
    }

    /**
     * This method will take a regex pattern and replace ALL occurrences, ignoring case, with the given replacement string,
     * based upon the matching string.
     */
    public static String replaceAllIgnoreCase(String original, String regex, String replacement) {
        // The replacement is not quoted, so $n in it refers to a captured group and a backslash
        // escapes the next char.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(original).replaceAll(replacement);
    }

    /**
     * This method will return a frozen/wrapped Boolean as opposed to a primitive.
     */
    public static Boolean booleanValueOf(String s) {

        if (!LangUtils.hasValue(s)) {
            return null;
        }

        // Any non-blank value other than true, in any case, gives FALSE. Blank or null gives null.
        return Boolean.valueOf(s);
    }

    /**
     * This method will return a frozen/wrapped long as opposed to a primitive when possible.
     */
    public static Long longValueOf(String s) {
        Long tmp = null;
        try {
            // A null input also throws NumberFormatException here, so it returns null. Surrounding
            // spaces are not trimmed, so " 5" gives null.
            tmp = Long.valueOf(s);
        } catch (NumberFormatException nfe) {
            // not a number, return null
        }

        return tmp;
    }

    /**
     * This method will return a frozen/wrapped integer as opposed to a primitive when possible.
     */
    public static Integer integerValueOf(String s) {
        Integer tmp = null;
        try {
            // As with longValueOf, null, out-of-range and space-padded input all give null.
            tmp = Integer.valueOf(s);
        } catch (NumberFormatException nfe) {
            // not a number, return null
        }

        return tmp;
    }

    /**
     * Utility method to return the first parameter in a list that is not null.
     */
    public static <T> T coalesce(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Utility method to return the first non-null parameter in a list
     */
    public static String coalesceStrings(String... values) {
        for (String value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static Integer coalesceIntegers(Integer... values) {
        for (Integer value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static Long coalesceLongs(Long... values) {
        for (Long value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * validate an IP address
     */
    public static boolean isValidIPAddress(String ipAddress) {

        if (ipAddress == null) {
            return false;
        }

        int i;
        // An IPv4 address needs four dot-separated octets. Each must parse as an int in 0..255, so
        // leading zeros are accepted and 010 counts as 10.
        String[] octets = ipAddress.split("\\.");

        // an IPv4 address must have exactly four octets
        if (octets.length != 4) {
            return false;
        }

        for (String s : octets) {

            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }

            if (i < 0 || i > 255) {
                return false;
            }

        }

        return true;
    }

    /**
     * sleep for a given number of millis
     */
    public static void sleep(final long millis) {
        try {
            // An interrupt ends the sleep early without any signal to the caller, and the thread's
            // interrupt flag stays cleared.
            Thread.sleep(millis);
        } catch (final InterruptedException ie) {
            // interruption ends the sleep early
        }
    }

    public static double boundMax(double value, double max) {
        if (value > max)
            return max;
        return value;
    }

    public static double boundMin(double value, double min) {
        if (value < min)
            return min;
        return value;
    }

    public static boolean truthy(String s) {
        if (s == null) {
            return false;
        }
        s = s.toLowerCase();
        // on, yes and true are accepted in any case. Everything else, including null, is false.
        if (s.equals("on") || s.equals("yes")) {
            return true;
        }
        return Boolean.parseBoolean(s);
    }

    public static double boundValue(double value, double min, double max) {
        // The minimum is applied first, so when min exceeds max the result is max. Example:
        // boundValue(5, 10, 3) is 3.
        return boundMax(boundMin(value, min), max);
    }

    public static int boundMax(int value, int max) {
        if (value > max)
            return max;
        return value;
    }

    public static int boundMin(int value, int min) {
        if (value < min)
            return min;
        return value;
    }

    public static int boundValue(int value, int min, int max) {
        // Same order as the double form: the min is applied first and the max wins, so
        // boundValue(5, 10, 3) is 3.
        return boundMax(boundMin(value, min), max);
    }

    public static <T> T selectFromList(List<T> src) {
        if (src != null && !src.isEmpty())
            return src.get(RandomUtils.nextInt(src.size()));
        return null;
    }
}
