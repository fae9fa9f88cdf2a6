/*
 * Extends the plain pattern list with a map from Os to a separate PatternList. Patterns in the
 * base list match on every OS, and a per-OS list is consulted only when its key equals
 * SystemProperties.getOs(). Each match call checks the base list first and falls back to the
 * running OS's list, which is looked up once and then cached in a field. Adding, merging, sizing,
 * checksums and delta lists each combine the base list with the per-OS lists. Every public method
 * except toString synchronizes on the instance.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * PatternList that can also accept OS-specific patterns that only apply to
 * specific OSes. For example, .hidden added for Os.Linux is only matched when
 * running on Linux, while patterns added without an OS match on every OS.
 */
public class OsPatternList extends PatternList {
    private static final long serialVersionUID = -8640131244309209917L;
    /**
     * Insertion-ordered, so getOsPatternLists, toString and getChecksum walk the OS lists in the
     * order their keys were first added. For getChecksum, the same OS lists inserted in a
     * different order give a different checksum.
     */
    private final Map<Os, PatternList> osPatternLists = new LinkedHashMap<Os, PatternList>();
    /**
     * Holds the very PatternList object stored in the map, so patterns added to it later are seen
     * without a refresh. Only clear resets it to null.
     */
    private PatternList myOsPatternList;

    public OsPatternList() {
    }

    public OsPatternList(String patternList) {
        super(patternList);
    }

    public OsPatternList(String patternList, String delimiter) {
        super(patternList, delimiter);
    }

    /**
     * The map itself is copied, but the PatternList values are the live objects, so changing one
     * of them changes this list.
     */
    public synchronized Map<Os, PatternList> getOsPatternLists() {
        return new LinkedHashMap<Os, PatternList>(osPatternLists);
    }

    private PatternList getOsPatternList(Os os) {
        return osPatternLists.get(os);
    }

    /**
     * Null while no list exists yet for the running OS; null is not cached, so a list added later
     * is found.
     */
    private PatternList getMyOsPatternList() {
        if (myOsPatternList == null) {
            myOsPatternList = getOsPatternList(SystemProperties.getOs());
        }
        return myOsPatternList;
    }

    @Override
    public synchronized void addPatterns(IPatternList another) {
        // The other list's shared patterns always go into the base list. Its per-OS patterns are
        // copied only when it is itself an OsPatternList, so a plain list contributes nothing
        // OS-specific.
        super.addPatterns(another);

        if (another instanceof OsPatternList) {
            OsPatternList anotherOsPatternList = (OsPatternList) another;
            Set<Os> otherKeys = anotherOsPatternList.osPatternLists.keySet();
            for (Os key : otherKeys) {
                PatternList osList = anotherOsPatternList.osPatternLists.get(key);

                // add the patterns to my version
                PatternList myOslist = osPatternLists.get(key);
                // An OS key that exists only in the other list gets a new empty list here before
                // its patterns are copied in.
                if (myOslist == null) {
                    myOslist = new PatternList();
                    osPatternLists.put(key, myOslist);
                }
                myOslist.addPatterns(osList);
            }
        }
    }

    /**
     * The OS list is put into the map before the regex is compiled, so an invalid regex throws
     * PatternSyntaxException and leaves an empty list under that OS.
     */
    public synchronized void addPattern(String regex, Os os) {
        PatternList list = getOsPatternList(os);
        if (list == null) {
            list = new PatternList();
            osPatternLists.put(os, list);
        }
        list.addPattern(regex);
    }

    @Override
    public synchronized void clear() {
        super.clear();
        osPatternLists.clear();
        // Without this reset, match would keep consulting the discarded per-OS list after the map
        // was cleared.
        myOsPatternList = null;
    }

    /**
     * Looks only in the given OS's list and never in the base list, so a shared pattern gives
     * false here.
     */
    public synchronized boolean contains(String pattern, Os os) {
        PatternList list = getOsPatternList(os);
        if (list != null) {
            return list.contains(pattern);
        } else {
            return false;
        }
    }

    @Override
    public synchronized MD5Value getChecksum() {
        // Hashes the base checksum's bytes and then each OS list's checksum in map order. An
        // OsPatternList therefore never reuses the plain base checksum directly, and even an empty
        // OS list changes the result.
        MD5 md5 = new MD5();

        MD5Value thisChecksum = super.getChecksum();
        md5.update(thisChecksum.array());

        for (PatternList list : osPatternLists.values()) {
            MD5Value checksum = list.getChecksum();
            md5.update(checksum.array());
        }

        return new MD5Value(md5.getValue());
    }

    @Override
    public synchronized boolean match(String str) {
        // The OS list is tried only when no base pattern matched.
        boolean match = super.match(str);
        if (!match) {
            PatternList mine = getMyOsPatternList();
            // No list has been added yet for the running OS, so only base patterns could match.
            match = mine != null && mine.match(str);
        }
        return match;
    }

    @Override
    public synchronized boolean match(File file) {
        boolean match = super.match(file);
        if (!match) {
            PatternList mine = getMyOsPatternList();
            match = mine != null && mine.match(file);
        }
        return match;
    }

    /**
     * Removing an OS's last pattern leaves its empty list in the map, and that list still feeds
     * getChecksum.
     */
    public synchronized void removePattern(String regex, Os os) {
        PatternList list = getOsPatternList(os);
        if (list != null) {
            list.removePattern(regex);
        }
    }

    @Override
    public synchronized int size() {
        // Counts the base list plus every OS's list, not just the running OS's, so a pattern
        // stored both shared and per-OS is counted twice.
        int size = super.size();
        for (PatternList list : osPatternLists.values()) {
            size += list.size();
        }
        return size;
    }

    @Override
    public synchronized DeltaList<String> buildDeltaList(IPatternList other) {
        // The base delta is wrapped so that per-OS deltas can ride along with it. Only the four
        // OSes named below get deltas, and only when the other list is also an OsPatternList.
        DeltaList<String> parent = super.buildDeltaList(other);
        OsDeltaList<String> osDL = new OsDeltaList<String>(parent);

        if (other instanceof OsPatternList) {
            OsPatternList otherOsPL = (OsPatternList) other;
            buildDeltaList(osDL, Os.Windows, otherOsPL);
            buildDeltaList(osDL, Os.Macintosh, otherOsPL);
            buildDeltaList(osDL, Os.Linux, otherOsPL);
            buildDeltaList(osDL, Os.Solaris, otherOsPL);
        }

        return osDL;
    }

    /**
     * A missing list on either side stands in as empty. For example, if this list has no Linux
     * patterns and the other has ".hidden" for Linux, the Linux delta has no additions and one
     * removal, ".hidden".
     */
    private void buildDeltaList(OsDeltaList<String> osDL, Os os, OsPatternList other) {
        PatternList myOsList = getOsPatternList(os);
        if (myOsList == null) {
            myOsList = new PatternList();
        }

        PatternList otherOsList = other.getOsPatternList(os);
        if (otherOsList == null) {
            otherOsList = new PatternList();
        }
        DeltaList<String> dl = myOsList.buildDeltaList(otherOsList);

        osDL.setDeltaList(os, dl);
    }

    @Override
    public synchronized void merge(DeltaList<String> deltas) {
        // Applies the shared delta first, then each per-OS delta, creating a list for any OS not
        // present yet.
        super.merge(deltas);

        if (deltas instanceof OsDeltaList) {
            OsDeltaList<String> osDeltas = (OsDeltaList<String>) deltas;
            Map<Os, DeltaList<String>> osDeltaLists = osDeltas.getOsDeltaLists();
            for (Os os : osDeltaLists.keySet()) {
                DeltaList<String> osDL = osDeltaLists.get(os);
                PatternList list = osPatternLists.get(os);
                if (list == null) {
                    list = new PatternList();
                    osPatternLists.put(os, list);
                }
                list.merge(osDL);
            }
        }
    }

    @Override
    public String toString() {
        // Not synchronized, unlike the other members.
        return super.toString() + "; " + osPatternLists;
    }

}
