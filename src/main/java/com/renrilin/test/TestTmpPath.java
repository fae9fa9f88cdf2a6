/*
 * Every overload ends in the three-argument method, which by default also creates the id
 * directory.
 */
package com.renrilin.test;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.UniqueId;

import java.io.File;

/**
 * Builds unique paths under java.io.tmpdir for tests.
 */
public class TestTmpPath {

    public static String getTempPath() {
        return getTempPath((String) null);
    }

    public static String getTempPath(String path) {
        return getTempPath(path, true);
    }

    /**
     * Only the id directory is created, never the trailing path, so callers create what path names
     * themselves; a null path returns the id directory.
     */
    public static String getTempPath(String path, boolean createIntermediates) {
        String parentPath = SystemProperties.getOptional("java.io.tmpdir") + "/" + UniqueId.generateId();
        if(createIntermediates) {
            FileUtility.mkdirs(new File(parentPath));
        }
        return (path != null) ? (parentPath + "/" + path) : parentPath;
    }

}
