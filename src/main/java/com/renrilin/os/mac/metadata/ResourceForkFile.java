package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * A Mac file's resource fork, addressed as "file/..namedfork/rsrc". Restored elsewhere it is
 * written beside its file as "file.rsrc" (the safe output file) and then merged into the file's
 * AppleDouble "._" companion.
 */
public class ResourceForkFile extends ResourceFile {

    private static final long serialVersionUID = 1L;

    public static final String FORK_SUFFIX = "/..namedfork/rsrc";

    private static final String SAFE_SUFFIX = ".rsrc";

    public ResourceForkFile(String path) {
        super(path);
    }

    public static ResourceForkFile getInstance(File file) {
        return new ResourceForkFile(file.getPath() + FORK_SUFFIX);
    }

    /**
     * @return the data file of a safe output file, or null if the name isn't one
     */
    public static File getActualFileFromSafeOutputFile(File safeOutputFile) {
        String path = safeOutputFile.getPath();
        if (!path.endsWith(SAFE_SUFFIX)) {
            return null;
        }
        return new File(path.substring(0, path.length() - SAFE_SUFFIX.length()));
    }

    @Override
    public File getActualFile() {
        String path = getPath();
        String suffix = new File(FORK_SUFFIX).getPath();
        return path.endsWith(suffix) ? new File(path.substring(0, path.length() - suffix.length())) : new File(path);
    }

    public File getSafeOutputFile() {
        return new File(getActualFile().getPath() + SAFE_SUFFIX);
    }
}
