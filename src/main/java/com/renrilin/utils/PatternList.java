/*
 * Keeps compiled regular expressions keyed by their source text, in insertion order, and tests
 * strings or files for a full match against any of them. One Matcher per pattern is built lazily
 * and reused through reset, and every change discards the array so it is rebuilt on the next
 * match. buildDeltaList and merge express one list as additions and removals to apply to another.
 * getChecksum gives an order-independent MD5, which equals relies on. Static helpers wrap a
 * literal into a case-insensitive suffix pattern and unwrap it again. Most methods synchronize on
 * the instance, which the shared Matchers need.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PatternList implements Serializable, Cloneable, IPatternList {

    static final long serialVersionUID = -4826794014954534742L;

    /**
     * "(?i)" makes the match case-insensitive, and ".*" allows any text before the literal.
     */
    private final static String ESCAPE_PREFIX = "(?i).*";
    /**
     * Lets the literal end the string or be followed by a slash and more path, so a directory name
     * also matches everything beneath it.
     */
    private final static String ESCAPE_SUFFIX = "($|/.*)";

    /**
     * Keyed by source text, so adding the same regex twice keeps one entry and size counts
     * distinct sources.
     */
    private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();
    /**
     * This is a regex of single characters: with the default, ".a, .b" splits into ".a", "" and
     * ".b". It also means a pattern cannot contain a space, comma or semicolon.
     */
    private String delimiter = "[,; ]";
    /**
     * Transient, so after deserialization the array is null and is rebuilt on first use. Entries
     * follow the map's order.
     */
    private transient Matcher[] matchers;

    public PatternList() {
    }

    public PatternList(String patternList) {
        setPatterns(patternList);
    }

    public PatternList(String patternList, String delimiter) {
        // the delimiter must be in place before the list is split
        if (delimiter != null) {
            this.delimiter = delimiter;
        }
        setPatterns(patternList);
    }

    @Override
    public Object clone() {
        try {
            // Copies through Serializer.copy rather than super.clone. Any failure is rethrown
            // unchecked.
            return Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PatternList.", e);
        }
    }

    public synchronized void clear() {
        patterns.clear();
        matchers = null;
    }

    /**
     * Adds to the current patterns and does not clear them first. A null argument throws
     * NullPointerException from split.
     */
    public synchronized void setPatterns(String patternList) {
        // example - .hidden,.DS_Store,Thumbs.db
        String[] patterns = patternList.split(delimiter);
        for (String element : patterns) {
            String pattern = element.trim();
            // Skips the empty pieces left by adjacent delimiters, such as ",," or ", ".
            if (LangUtils.hasValue(pattern)) {
                addPattern(pattern);
            }
        }
    }

    public synchronized List<String> getPatternStrings() {
        return new ArrayList<String>(patterns.keySet());
    }

    public synchronized List<Pattern> getPatterns() {
        return new ArrayList<Pattern>(patterns.values());
    }

    public synchronized void addPattern(String regex) {
        // An invalid regex throws PatternSyntaxException before anything is stored. In
        // setPatterns, pieces already added stay.
        addPattern(Pattern.compile(regex));
    }

    private synchronized void addPattern(Pattern pattern) {
        // Re-putting an existing key replaces its Pattern but keeps its original position in the
        // LinkedHashMap.
        patterns.put(pattern.pattern(), pattern);
        matchers = null;
    }

    public synchronized void addPatterns(IPatternList another) {
        // The compiled Pattern objects are shared rather than recompiled, which works because
        // Pattern instances are immutable.
        for (Pattern pattern : another.getPatterns()) {
            addPattern(pattern);
        }
    }

    /**
     * Removal needs the exact source string, not a regex that would match it.
     */
    public synchronized void removePattern(String regex) {
        patterns.remove(regex);
        matchers = null;
    }

    public synchronized boolean contains(String pattern) {
        return patterns.containsKey(pattern);
    }

    public synchronized int size() {
        return patterns.size();
    }

    /**
     * Uses matches(), so a pattern must cover the whole string. In main, ".*\\.tmp" matches
     * "a.tmp" but not "a.TMP", since that pattern has no "(?i)".
     */
    public synchronized boolean match(String str) {
        if (str == null) {
            return false;
        }
        if (!patterns.isEmpty()) {
            if (matchers == null) {
                loadMatchers();
            }
            // Each shared Matcher is reset to the new input, which is correct only while the lock
            // is held.
            for (Matcher element : matchers) {
                if (element.reset(str).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike match(String), there is no null guard, so a null file throws NullPointerException
     * when patterns exist.
     */
    public synchronized boolean match(File file) {
        if (patterns.isEmpty() == false) {
            if (matchers == null) {
                loadMatchers();
            }

            // make sure separators are the java default on the machine
            String path = FileUtility.fixSeparators(file.getPath());
            String name = file.getName();

            // some patterns (such as .*\.exe$) should only match against
            // filename
            // but patterns like \.srv are probably looking at the path to see
            // if a dir matches
            for (Matcher matcher : matchers) {
                // For the file "Sun Country/Archive/blah.txt", the name "blah.txt" fails
                // ".*Country.*Archive.*" but the path matches. ".*\\.exe" matches on the name
                // alone.
                if (matcher.reset(name).matches() || matcher.reset(path).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reloads the array that represents the patterns for this pattern list.
     * This should only be called from within a synchronized block
     */
    private void loadMatchers() {
        // A Matcher needs some initial input, and every use resets it to the real string first.
        String dummy = "";
        matchers = new Matcher[patterns.size()];
        int i = 0;
        for (Pattern pattern : patterns.values()) {
            matchers[i] = pattern.matcher(dummy);
            i++;
        }
    }

    public synchronized DeltaList<String> buildDeltaList(IPatternList other) {
        // Additions are all of this list's patterns, and removals are the other list's patterns
        // that this list lacks. Merging the delta into the other list gives it this list's
        // patterns. For example, mine {a,b} against other {b,c} gives additions [a,b] and removals
        // [c].
        DeltaList<String> ud = new DeltaList<String>();
        ud.getAdditions().addAll(getPatternStrings());
        for (String pattern : other.getPatternStrings()) {
            if (!contains(pattern)) {
                ud.getRemovals().add(pattern);
            }
        }
        return ud;
    }

    public synchronized void merge(DeltaList<String> deltas) {
        List<String> additions = deltas.getAdditions();
        List<String> removals = deltas.getRemovals();

        // Additions run before removals, so a string present in both lists ends up removed.
        for (String addition : additions) {
            addPattern(addition);
        }
        for (String removal : removals) {
            removePattern(removal);
        }
    }

    /**
     * Escape this to be used on a suffix: match any chars, then what you pass
     * in. But then, optionally, slash and anything else after that
     */
    public static String escape(String unescaped) {
        // Values for which LangUtils.hasValue is false are returned unchanged.
        if (!LangUtils.hasValue(unescaped)) {
            return unescaped;
        }
        // \Q…\E quotes the literal. For example, escape(".exe") gives "(?i).*\\Q.exe\\E($|/.*)",
        // which matches "something.EXE" and "a.exe/x" but not "aXexe".
        return ESCAPE_PREFIX + "\\Q" + unescaped + "\\E" + ESCAPE_SUFFIX;
    }

    public static boolean isEscaped(String exclude) {
        if (!LangUtils.hasValue(exclude)) {
            return false;
        }
        // Checks only the prefix and suffix, not the quoting in between.
        boolean escaped = exclude.startsWith(ESCAPE_PREFIX) && exclude.endsWith(ESCAPE_SUFFIX);
        return escaped;
    }

    public static String unescape(String escaped) {
        if (LangUtils.hasValue(escaped) && escaped.length() > ESCAPE_PREFIX.length() + 4) { // 4
                                                                                            // is
                                                                                            // the
                                                                                            // length
                                                                                            // of
                                                                                            // the
                                                                                            // rest
            // Example: "(?i).*\\Qmp3\\E($|/.*)" (20 chars) gives substring(8, 11) = "mp3". The text
            // ends at the last \\E, so the older ".*" suffix is cut off as well.
            return escaped.substring(ESCAPE_PREFIX.length() + 2, escaped.lastIndexOf("\\E"));
        } else {
            // Covers values of 10 characters or fewer as well as any without hasValue. A longer
            // value with no "\\E" makes lastIndexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            return escaped;
        }
    }

    public static String stripInvalidFilenameCharacters(String path, Os os) {
        if (!LangUtils.hasValue(path)) {
            return path;
        }
        String cleanPath = path;
        // Only Windows paths are filtered. For any other Os, the path comes back unchanged.
        if (Os.Windows.equals(os)) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < path.length(); i++) {
                char c = path.charAt(i);
                if (FileUtility.isValidFilenameCharacter(c, os)) {
                    buf.append(c);
                }
            }
            cleanPath = buf.toString();
        }
        return cleanPath;
    }

    @Override
    public String toString() {
        // Not synchronized. It prints the compiled patterns in insertion order.
        return "" + patterns.values();
    }

    /**
     * The keys are sorted first, so insertion order does not change the checksum, and each is led by
     * its length, so "ab","c" and "a","bc" differ. equals relies on this.
     */
    public synchronized MD5Value getChecksum() {
        Set<String> sorted = new TreeSet<String>(patterns.keySet());
        StringBuffer buffer = new StringBuffer();
        for (String s : sorted) {
            buffer.append(s.length()).append(':').append(s);
        }
        return new MD5Value(MD5.generateChecksum(buffer.toString()));
    }

    @Override
    public boolean equals(Object obj) {
        // Any IPatternList with an equal checksum is equal, whatever its class. Other objects fall
        // back to identity.
        if (obj instanceof IPatternList) {
            return getChecksum().equals(((IPatternList) obj).getChecksum());
        }
        return super.equals(obj);
    }

    @Override
    public synchronized int hashCode() {
        // Built from the key set, so lists with equal sources hash alike regardless of order.
        return patterns.keySet().hashCode();
    }

    /**
     * Manual demo. It prints matches for sample names and round-trips escape and unescape, and
     * confirm throws on the first mismatch, which is caught and printed.
     */
    public static void main(String[] args) {
        IPatternList il = new PatternList();
        try {
            il.setPatterns(".*\\.tmp,.*\\.lnk,.*Country.*Archive.*");
            String name = "a.tmp";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "a.TMP";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/blah/blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country\\Archive\\blah.txt";
            System.out.println("Pattern " + name + " -> " + il.match(name));
            name = "Sun Country/Archive";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            il.clear();
            il.addPattern(escape(".exe"));
            name = "something.exe";
            System.out.println("Pattern " + name + " -> " + il.match(name));

            testEscape(".mp3");
            testEscape("mp3");
            testEscape("mp3/");

            confirm(unescape("(?i).*\\Q.hdd\\E"), ".hdd");
            confirm(unescape("(?i).*\\Qmp3\\E"), "mp3");
            confirm(unescape("(?i).*\\Qmp3/\\E"), "mp3/");

            // These inputs end in the older ".*" suffix, which unescape drops by cutting at the
            // last "\\E".
            confirm(unescape("(?i).*\\Q.hdd\\E.*"), ".hdd");
            confirm(unescape("(?i).*\\Qmp3\\E.*"), "mp3");
            confirm(unescape("(?i).*\\Qmp3/\\E.*"), "mp3/");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void testEscape(String test) {
        String escaped = escape(test);
        String unescaped = unescape(escaped);
        confirm(unescaped, test);
    }

    /**
     * Throws on a mismatch with both values in the message, so a failed run stops at that check.
     */
    private static void confirm(String actual, String expected) {
        if (!actual.equals(expected)) {
            throw new RuntimeException("Escape test FAILED for expected=" + expected + ",actual=" + actual);
        }
        System.out.println("Confirmed " + actual);
    }

}
