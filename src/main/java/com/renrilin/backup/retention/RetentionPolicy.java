package com.renrilin.backup.retention;

import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;

import java.io.Serializable;
import java.util.Collection;

/**
 * Manages the policy around what versions should get deleted when history gets deleted.
 */
public interface RetentionPolicy extends Serializable {

    /**
     * <p>
     * Marks which versions to remove from the fileHistory.
     * </p>
     * 
     * @param fileHistory
     * @return the versions to remove
     */
    public Collection<VersionData> getVersionsToRemove(FileHistory fileHistory);

    /**
     * Decides for a single deleted file's version, rather than a whole history, whether that file
     * should be removed.
     */
    public boolean shouldRemovedDeletedFile(SecureFileVersion secureFileVersion);
}
