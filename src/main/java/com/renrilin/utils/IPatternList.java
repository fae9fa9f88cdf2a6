package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The IPatternList interface is intended to represent an extensible list of regular expression patterns. It is
 * important that the pattern list is robust and not dependent on its underlying implementation -- that is, it must be
 * a lightweight collection.
 * 
 *
 */
public interface IPatternList {

    /**
     * Returns a deep-copy of this object.
     * 
     * @return
     */
    public Object clone();

    /**
     * Retrieves the size of the list.
     * 
     * @return
     */
    public int size();

    /**
     * Adds one of more patterns to the list
     * 
     * @param patterns
     */
    public void addPatterns(IPatternList patterns);

    /**
     * Removes all patterns from this list.
     */
    public void clear();

    /**
     * Replaces the entire list with the patterns contained in the provided string.
     * 
     * @param patterns
     */
    public void setPatterns(String patterns);

    /**
     * Return string representations of the patterns contained in this instance.
     * 
     * @return
     */
    public List<String> getPatternStrings();

    /**
     * Retrieves compiled regex patterns.
     * 
     * @return
     */
    public List<Pattern> getPatterns();

    /**
     * Adds a regular expression pattern string to the list.
     * 
     * @param pattern
     */
    public void addPattern(String pattern);

    /**
     * Removes a regular expression pattern from the list.
     * 
     * @param pattern
     */
    public void removePattern(String pattern);

    /**
     * Indicates the pattern exists in this list.
     * 
     * @param pattern
     * @return
     */
    public boolean contains(String pattern);

    /**
     * Attempts to match the given string with the patterns in the given list. Returns true if the string matches any of
     * the patterns.
     * 
     * @param text
     * @return
     */
    public boolean match(String text);

    /**
     * Convenience method for testing files/folders against a pattern list.
     * 
     * @param f
     * @return
     */
    public boolean match(File f);

    /**
     * Returns an MD5 checksum for the patterns in this list. This can be used for quick comparison of list content.
     * 
     * @return
     */
    public MD5Value getChecksum();

    /**
     * Builds a DeltaList by comparing the provided comparison target with this pattern list. The new list of patterns is
     * represented as the 'additions' property in the delta-list; the old list of patterns is represented as the
     * 'removals'.
     * 
     * @param comparisonTarget the new list of patterns to compare (as a delta) to the current list of patterns.
     * @return
     */
    public DeltaList<String> buildDeltaList(IPatternList comparisonTarget);

    /**
     * Merges the given 'deltas' into this pattern list. Conceptually, this means 'deltas.additions' will be added to
     * this patterns list, and 'deltas.removals' will be removed from it.
     * 
     * @param deltas
     */
    public void merge(DeltaList<String> deltas);

    //
    // NOTE: The following methods are implemented by sub-classes, and are here only as a reminder to
    // implement them in sub-classes. We cannot guarantee they will, but we set them here to be
    // as close as possible to hashCode and equals, which will likely be used 'underneath'.
    //

    /**
     * Indicates whether some other object is "equal to" this PatternList.
     * 
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj);

    /**
     * Listed only as a reminder, like equals above. Object already supplies both, so
     * implementations compile without overriding them.
     */
    public String toString();

}
