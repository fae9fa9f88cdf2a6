package com.renrilin.io.path;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.io.Serializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.DeltaList;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.twmacinta.util.MD5;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * A path set is a collection of paths. It can be to be added to at anytime. Path comparator keep longer paths in front of short paths so
 * that paths are processed bottom up.
 */
public final class PathSet implements Serializable, Cloneable {
    private static final long serialVersionUID = -8317300220275558003L;

    private static final Logger log = LoggerFactory.getLogger(PathSet.class.getName());

    private Os os;
    /**
     * The reverse comparator iterates from the highest compare path down, so a child "/a/b" comes
     * before its parent "/a/". Lookups that stop at the first containing entry get the deepest
     * one. Entries equal under Path.compareTo (same path ignoring case, same selection) count as
     * one.
     */
    private final TreeSet<Path> paths = new TreeSet<Path>(new ReversePathComparator());
    private boolean cleared = false;

    /**
     * Cache of getTopLevelPaths. It is not serialized and is rebuilt lazily, so code that adds
     * entries must null it.
     */
    private transient List<Path> topLevelPaths;

    public PathSet() {
    }

    public Os getOs() {
        // Defaults lazily to the running system. isSelected(String) reads the field directly, so
        // until it is set the "/Volumes/" case there does not apply.
        if (os == null) {
            os = SystemProperties.getOs();
        }
        return os;
    }

    public void setOs(Os os) {
        this.os = os;
    }

    public void setOsAndPruneInvalidPaths(Os os) {
        setOs(os);

        synchronized (paths) {
            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                // Path set variables are not real paths and are never checked against the OS.
                if (!PathSetVariables.isPathSetVariable(path)) {
                    boolean valid = FileUtility.isSafePathAValidPath(path.getSafePath(), os);
                    if (!valid) {
                        log.info("Removing invalid path=" + path);
                        iter.remove();
                        topLevelPaths = null;
                    }
                }
            }
        }
    }

    /**
     * Marks undetermined entries whose file now exists as determined, and returns true if any
     * were. A file entry that is now a directory is replaced by a directory entry with the same
     * selection. Variables are skipped.
     */
    public boolean resolveUndeterminedPaths() {
        synchronized (paths) {
            boolean changed = false;
            List<Path> toReAdd = new ArrayList<Path>();

            Iterator<Path> iter = paths.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                boolean und = path.isUndetermined();
                if (und) {
                    if (!PathSetVariables.isPathSetVariable(path)) {
                        File file = new File(path.getComparePath());
                        if (file.exists()) {
                            changed = true;
                            // Changing the flag in place is fine because the set's ordering does
                            // not depend on it.
                            path.setUndetermined(false);

                            //we need to check if it's a directory now cause we didn't know before
                            if (!path.isDirectory() && FileUtility.isDirectory(file)) {
                                log.debug("Resolving undetermined path to a directory. " + path);

                                // Entries are removed through the iterator and re-added after the
                                // loop, so the set is not modified while iterating.
                                iter.remove();

                                Path newPath = new Path(path.getSafePath(), true);
                                newPath.setSelected(path.isSelected());
                                toReAdd.add(newPath);
                            }
                        }
                    }
                }
            }

            if (toReAdd.size() > 0) {
                topLevelPaths = null;
                for (Path p : toReAdd) {
                    paths.add(p);
                }
                // The new directory entry may make entries under it redundant.
                prune();
            }

            return changed;
        }
    }

    /**
     * Add a path to the set of paths that will be used for file, version and image selection. This does not affect excludes. If this
     * path is already exists in the set, nothing will happen.
     * 
     * @param file the file to add to the set.
     * @return true if added. false if not.
     */
    public boolean addPath(File file) {
        return addPath(new Path(file));
    }

    /**
     * If the same path with the same selection is present, nothing changes. Otherwise every entry
     * it contains is removed first, including the same path with the other selection. Then prune
     * drops entries that now repeat their parent's state.
     */
    public boolean addPath(Path path) {
        synchronized (paths) {
            // Cleared before the check, so even an add that changes nothing forces a rebuild.
            topLevelPaths = null;
            final boolean added = !paths.contains(path);
            if (added) {
                removeMatches(path);
                paths.add(path);
                prune();
            }
            return added;
        }
    }

    public void addPaths(Collection<Path> paths) {
        synchronized (this.paths) {
            for (Path path : paths) {
                addPath(path);
            }
        }
    }

    public boolean removePath(File file) {
        Path path = new Path(file);
        return removePath(path);
    }

    /**
     * Deselects the caller's object in place and stores it as a deselected entry.
     */
    public boolean removePath(Path path) {
        path.setSelected(false);
        return addPath(path);
    }

    /** Remove all paths that are contained by parent. */
    private void removeMatches(Path parent) {
        //remove any paths that are a child of the parent.
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            if (parent.contains(path)) {
                iter.remove();
            }
        }
    }

    @Override
    public Object clone() {
        try {
            // Deep copy by serialization. The copy rebuilds its transient cache on first use.
            return Serializer.copy(this);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to clone PathSet.", e);
        }
    }

    /**
     * Keeps only entries that change the state inherited from their parent. Example: with "+/a/"
     * present, "+/a/b/" is dropped while "-/a/b/" is kept. A deselected entry with no parent is
     * also dropped. Deselected path set variables are always kept.
     */
    private void prune() {
        //make sure we never have parent/child entries that have the same selection status
        Iterator<Path> iter = paths.iterator();
        while (iter.hasNext()) {
            Path path = iter.next();
            boolean selected = path.isSelected();

            if (selected || !PathSetVariables.isPathSetVariable(path)) {
                String parentPath = path.getParentPath();
                if (parentPath != null) {
                    boolean parentSelected = isSelected(parentPath);
                    if ((selected && parentSelected) || (!selected && !parentSelected)) {
                        iter.remove();
                    }
                } else if (!selected) {
                    iter.remove();
                }
            }
        }

        // Set from emptiness after every prune, overriding earlier setCleared calls.
        cleared = paths.isEmpty();
    }

    public void clear() {
        synchronized (paths) {
            paths.clear();
            topLevelPaths = null;
            cleared = true;
        }
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }

    /**
     * Get all paths that are not included via (contained by) another path.
     * @return all paths.
     */
    public Collection<Path> getTopLevelPaths() {
        synchronized (paths) {
            loadTopLevelPaths();
            // Returns a copy so callers cannot alter the cache.
            return new ArrayList<Path>(topLevelPaths);
        }
    }

    private void loadTopLevelPaths() {
        synchronized (paths) {
            if (topLevelPaths == null) {
                // Reversed to ascending order so a parent directory comes before the entries under
                // it. A selected entry is dropped when the last kept directory contains it, and
                // deselected entries are always dropped. Example: "+/a/", "+/a/b/", "+/c" yields
                // "/a/" and "/c".
                topLevelPaths = new ArrayList<Path>(paths);
                Collections.reverse(topLevelPaths);

                Path previous = null;
                Iterator<Path> iter = topLevelPaths.iterator();
                while (iter.hasNext()) {
                    Path path = iter.next();
                    if (path.isSelected()) {
                        if (previous != null && previous.isDirectory() && previous.contains(path)) {
                            iter.remove();
                        } else {
                            previous = path;
                        }
                    } else {
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Get all fileIds that are not contained via another path.
     * @return all fileIds.
     */
    public List<FileId> getTopLevelFileIds() {
        Collection<Path> selected = getTopLevelPaths();
        List<FileId> fileIds = new ArrayList<FileId>(selected.size());

        for (Path path : selected) {
            FileId fileId = path.getFileId();
            fileIds.add(fileId);
        }

        return fileIds;
    }

    /**
     * Used to determine if a given path should be considered selected even if it isn't in the list of paths because the path is a parent
     * of some subpath in the list.
     * @param path the path that we'll test if contains a subpath or not.
     * @return true if "path" is a parent of any files in the list. False if not a parent.
     */
    public boolean isParentOfPathSet(String path, boolean directory) {
        // Only directories can be ancestors; files always give false.
        if (directory) {
            Path parent = new Path(path, directory);
            synchronized (paths) {
                loadTopLevelPaths();
                for (Path topLevelPath : topLevelPaths) {
                    if (parent.contains(topLevelPath)) {
                        if (log.isTraceEnabled()) {
                            log.trace("Path is a parent of the path set - path=" + path);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSelected(File file) {
        return isSelected(new Path(file));
    }

    public boolean isSelected(Path path) {
        return isSelected(path.getComparePath());
    }

    /**
     * Is this path contained by any of the paths in this set.
     */
    boolean isSelected(String comparePath) {
        synchronized (paths) {
            //note that we want to compare against a volume root if this is a volume root.
            if (!FileUtility.isSafePathAVolume(comparePath)
                    && (!Os.Macintosh.equals(os) || !"/Volumes/".equals(comparePath))) {
                Iterator iterator = paths.iterator();
                while (iterator.hasNext()) {
                    Path path = (Path) iterator.next();
                    // Because of the set's order, the first containing entry is the deepest, so it
                    // decides.
                    if (path.contains(comparePath)) {
                        return path.isSelected();
                    }
                }
            } else {
                //do an equals and only return the selected state if the exact path exists.
                Path volumePath = new Path(comparePath, true);
                for (Path path : paths) {
                    if (path.equals(volumePath)) {
                        return path.isSelected();
                    }
                }
            }

            return false;
        }
    }

    /**
     * Hashes every entry's safe path on each call. The first match in set order decides.
     */
    public boolean isSelected(FileId id) {
        synchronized (paths) {
            Iterator iterator = paths.iterator();
            while (iterator.hasNext()) {
                Path path = (Path) iterator.next();
                if (path.getFileId().equals(id)) {
                    return path.isSelected();
                }
            }
            return false;
        }
    }

    public boolean exists(FileId id) {
        synchronized (paths) {
            Iterator iterator = paths.iterator();
            while (iterator.hasNext()) {
                Path path = (Path) iterator.next();
                if (path.getFileId().equals(id)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PathSet) {
            // Equality is by checksum, so selection, watch type and undetermined flags count as
            // well as paths.
            return matches((PathSet) obj);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return getChecksum().hashCode();
    }

    @Override
    public String toString() {
        return paths + (cleared ? "cleared" : "");
    }

    public boolean matches(PathSet another) {
        return getChecksum().equals(another.getChecksum());
    }

    public MD5Value getChecksum() {
        synchronized (paths) {
            // Follows the set's order, and the cleared flag is part of the input. Equal checksums
            // need the same entries with the same flags.
            StringBuffer buffer = new StringBuffer();
            if (cleared) {
                buffer.append(cleared);
            }
            for (Path path : paths) {
                buffer.append(path.getChecksumString());
            }
            return new MD5Value(MD5.generateChecksum(buffer.toString()));
        }
    }

    /** @return A new list containing all the paths in this set. */
    public Collection<Path> getAllPaths() {
        synchronized (paths) {
            List<Path> copy = new ArrayList<Path>(paths);
            Collections.reverse(copy);
            return copy;
        }
    }
    
    public Collection<Path> getAllSelectedPaths() {
        synchronized (paths) {
            Collection<Path> copy = getAllPaths();
            Iterator<Path> iter = copy.iterator();
            while (iter.hasNext()) {
                Path path = iter.next();
                if (!path.isSelected()) {
                    iter.remove();
                }
            }
            
            return copy;
        }
    }

    void removeEntry(Path path) {
        synchronized (paths) {
            paths.remove(path);
            topLevelPaths = null;
        }
    }

    /**
     * Additions are all of this set's entries. Removals are the other set's entries with no equal
     * here, where equal means the same path ignoring case and the same selection.
     */
    public DeltaList<Path> buildDeltaList(PathSet other) {
        DeltaList<Path> pd = new DeltaList<Path>();

        Collection<Path> thisAllPaths = getAllPaths();
        Collection<Path> otherAllPaths = other.getAllPaths();

        //add all our paths
        pd.getAdditions().addAll(thisAllPaths);

        //add any paths that aren't in our path set
        for (Path path : otherAllPaths) {
            //see if our path set contains the other path too
            if (!thisAllPaths.contains(path)) {
                //if not add to the removal set...
                pd.getRemovals().add(path);
            }
        }

        return pd;
    }

    /**
     * Applies the deltas: removals first, then additions. Selected path set variables among the removals are afterwards re-added as
     * deselected entries.
     * @param deltas the additions and removals to apply
     */
    public void merge(DeltaList<Path> deltas) {
        List<Path> additions = deltas.getAdditions();
        List<Path> removals = deltas.getRemovals();

        //do the removals first
        for (Path removal : removals) {
            // Removals go straight to the set without prune. The additions that follow go through
            // addPath.
            removeEntry(removal);
        }

        //we can now flow over the additions
        for (Path addition : additions) {
            addPath(addition);
        }

        //re-add selected path set variables that were removed as deselected entries
        for (Path removal : removals) {
            if (removal.isSelected() && PathSetVariables.isPathSetVariable(removal)) {
                removal.setSelected(false);
                addPath(removal);
            }
        }
    }

    /**
     * Serializable so that the TreeSet holding it can be serialized and cloned.
     */
    public static class ReversePathComparator implements Comparator<Path>, Serializable {
        private static final long serialVersionUID = 710183028279463309L;

        @Override
        public int compare(Path o1, Path o2) {
            return o2.compareTo(o1);
        }
    }

    public boolean isEmpty() {
        // A set holding only deselected entries counts as empty, because top-level paths include
        // only selected ones.
        return !LangUtils.hasElements(getTopLevelPaths());
    }
}
