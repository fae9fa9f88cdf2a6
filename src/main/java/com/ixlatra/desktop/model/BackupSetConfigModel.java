package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPFormatter;
import com.renrilin.backup.config.BackupPathsConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.event.Listener;
import com.renrilin.io.path.Path;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model to handle a BackupSetConfig.
 */
public class BackupSetConfigModel extends Model {

    /**
     * May be null. The accessors below then return defaults: 0, false, null, Integer.MAX_VALUE or
     * an empty string.
     */
    private BackupSetConfig set;
    /**
     * Bound to this model, so PathSetModifiedEvent on the set's path set reaches handleEvent.
     */
    private final Listener listener = new Listener(this);
    private Map<Path, String> displayNames = null;

    // HANDLERS

    /**
     * This event doesn't give us any indicator of which path set is being modified, just drop the cached display names.
     */
    public void handleEvent(BackupPathsConfig.Events.PathSetModifiedEvent event) {
        // The map is rebuilt lazily on the next getDisplayName call.
        displayNames = null;
    }

    // COMMANDS

    public boolean hasSet() {
        return set != null;
    }

    public long getId() {
        return hasSet() ? set.getId() : 0;
    }

    public BackupSetConfig getSet() {
        return set;
    }

    public boolean isDefault() {
        return hasSet() ? set.isDefault() : false;
    }

    public boolean isReadyForBackup() {
        return hasSet() ? set.isReadyForBackup() : false;
    }

    public void setSet(BackupSetConfig set, boolean forceUpdate) {
        // Notifies when no set was held before, when forced, or when the new set differs.
        // Replacing a set with an equal one is silent.
        boolean notify = (this.set == null) || forceUpdate || !this.set.equals(set);

        this.set = set;
        if (set != null) {
            set.backupPaths.pathSet.addListener(listener, BackupPathsConfig.Events.PathSetModifiedEvent.class);
        }
        // Cached names are always dropped, even when no notification follows.
        displayNames = null;

        if (notify) {
            notifyUpdate();
        }
    }

    /**
     * Listen for modifications
     * 
     * @return null if this set is null
     */
    public PathSetConfigItem getPathSet() {
        return hasSet() ? set.backupPaths.pathSet : null;
    }

    String getDisplayName(Path p) {
        return getDisplayName(p, false);
    }

    /**
     * With fullPath true, returns the formatted full path. Otherwise returns the shortest unique
     * suffix built by adjustPathSet, falling back to the full path. Precondition for false: set is
     * non-null.
     */
    public String getDisplayName(Path path, boolean fullPath) {
        String name = null;
        if (fullPath) {
            name = CPFormatter.getPath(path.getSafePath());
        } else {
            if (displayNames == null) {
                displayNames = new HashMap<Path, String>();
                adjustPathSet(set.backupPaths.pathSet);
            }
            name = displayNames.get(path);
        }
        if (!LangUtils.hasValue(name)) {
            name = CPFormatter.getPath(path.getSafePath());
        }

        // NOTE: this must come AFTER the getPath() transform
        name = SystemModel.transformMacRoot(name);

        return name;
    }

    private void adjustPathSet(PathSetConfigItem pathSet) {
        displayNames.clear();

        List<String> fullPathNames = new ArrayList<String>();

        Collection<Path> paths = pathSet.getValue().getAllPaths();
        for (Path p : paths) {
            String fullPath = p.getSafePath();
            fullPathNames.add(fullPath);
        }

        for (Path p : paths) {
            String fullName = p.getSafePath();
            String name = fullName;

            // Starting the search at length-2 skips a trailing '/'. For example, "/Users/bob/"
            // finds the '/' at index 6 and gives "/bob/" rather than "/".
            int lastIndex = Math.max(fullName.length() - 2, 0);
            int pathIndex = fullName.lastIndexOf('/', lastIndex);
            if (pathIndex >= 0) {
                name = fullName.substring(pathIndex);
            } else {
                // just use the beginning of the path
                name = fullName.substring(0, lastIndex);
            }
            // widen the name until it is unique; hit the end we make it the full name
            while (exists(name, fullName, fullPathNames) && pathIndex > 0) {
                pathIndex = fullName.lastIndexOf('/', pathIndex - 1);
                if (pathIndex >= 0) {
                    name = fullName.substring(pathIndex);
                } else {
                    name = fullName.substring(0);
                }
            }
            // Strip off the leading '/' for display
            if (name.startsWith("/")) {
                name = name.substring(1);
            }

            name = CPFormatter.getPath(name, SystemModel.getInstance().getServiceOs());

            // NOTE: this must come AFTER the getPath() transform
            name = SystemModel.transformMacRoot(name);

            // If our Service is on Windows and the path is just the drive letter, strip the ':'
            if (SystemModel.getInstance().isServiceOs(Os.Windows) && name.endsWith(":") && name.length() == 2) {
                name = name.substring(0, 1);
            }

            displayNames.put(p, name);
        }
    }

    /**
     * True if any other path ends with name. The path itself is skipped by comparing full names,
     * so an identical path is skipped too.
     */
    private boolean exists(String name, String fullName, List<String> fullPathNames) {
        for (String currentName : fullPathNames) {
            if (currentName.equals(fullName)) {
                continue;
            }
            if (currentName.endsWith(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 
     * @param guid
     * @return false if we have no set
     */
    public boolean isDestination(long guid) {
        return hasSet() ? set.isDestination(guid) : false;
    }

    /**
     * 
     * @return MAX_INT if we have no set
     */
    public int getPriority() {
        return hasSet() ? set.priority.getValue() : Integer.MAX_VALUE;
    }

    /**
     * 
     * @return empty if we have no set
     */
    public String getName() {
        return hasSet() ? set.name.getValue() : "";
    }
}
