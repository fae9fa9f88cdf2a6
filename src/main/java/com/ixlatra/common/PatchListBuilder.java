/*
 * Scans per-OS "upgrade" folders under a base directory and serves, for a client's OS and version
 * range, the patch files between its current and target version. The constructor validates the
 * base directory and registers it with the file transfer service. init() then calls addPatches for
 * each OS code, which checksums each file whose name parses to a version no newer than the running
 * one and stores a PatchFile, with a URL under baseUrl, in that OS's PatchCache. getPatchFiles
 * reads those caches under the same lock as init and, when the client architecture asks for it,
 * merges 64-bit Windows patches over the plain Windows ones.
 */
package com.ixlatra.common;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

public class PatchListBuilder {
    private static final Logger log = LoggerFactory.getLogger(PatchListBuilder.class.getName());
    /**
     * Subfolder name under each OS code folder, so patches live in <baseDir>/<osCode>/upgrade and
     * are served from <baseUrl>/<osCode>/upgrade.
     */
    private static final String UPGRADE_FOLDER = "upgrade";

    /**
     * OS codes serve both as folder names under baseDir and as osMap keys; getOS never yields
     * WINDOWS_64, because 64-bit Windows clients are told apart by their architecture string in
     * getPatchFiles.
     */
    public interface PatchOsCode {
        String WINDOWS = "win";
        String WINDOWS_64 = "win64";
        String MAC = "mac";
        String LINUX = "linux";
        String SOLARIS = "solaris";
        String UNSUPPORTED = "unsupported";
    }

    /**
     * Substring looked for in the lowercased client architecture, so "amd64" and "x86_64" both
     * match while "x86" does not.
     */
    public interface PatchOsArch {
        String WINDOWS_64 = "64";
    }

    /**
     * Stays null when the constructor rejects the directory, which makes init() log and return
     * without loading anything.
     */
    private File baseDir;
    private String baseUrl;
    private final boolean useMessaging;
    /**
     * Keyed by OS code; filled by init() and read by getPatchFiles, both synchronized on this
     * builder.
     */
    private final Map<String, PatchCache> osMap = new HashMap<String, PatchCache>();

    /**
     * An invalid baseDir is only logged, not thrown, so the builder still constructs but serves no
     * patches. With messaging on, baseUrl must end in "installs", the same name under which
     * baseDir is registered as a file transfer module.
     */
    public PatchListBuilder(File baseDir, String baseUrl, boolean useMessaging) throws Exception {
        log.info("PatchListBuilder(): baseDir=" + baseDir + ", baseUrl=" + baseUrl + ", useMessaging=" + useMessaging);
        this.useMessaging = useMessaging;
        if (baseDir != null && baseDir.exists() && baseDir.isDirectory()) {
            this.baseDir = baseDir;
            this.baseUrl = baseUrl;
            if (useMessaging) {
                if(!baseUrl.endsWith("installs")){
                    throw new DebugRuntimeException("patch url MUST end with 'installs'! baseUrl=" + baseUrl);
                }
            }
            String moduleName = "installs";
            // Add module directory to the file transfer service
            FileTransferService.getInstance().addModule(moduleName, baseDir);
            FileTransferService.getInstance().setModuleLogLevel(moduleName, Level.INFO);
        } else {
            // Concatenating with "" makes a null baseDir print as "null" when no canonical path
            // can be taken.
            String baseDirStr = "" + baseDir;
            if (baseDir != null) {
                try {
                    baseDirStr = baseDir.getCanonicalPath();
                } catch (IOException e) {
                    log.warn("Unable to get basedir canonical path. " + e.getMessage(), e);
                }
            }
            DebugException e = new DebugException("Base dir does not exist or is not a directory! - baseDir="
                    + baseDirStr);
            log.warn("" + e.getMessage(), e);
        }
    }

    /**
     * Empties every OS cache; this is needed before calling init() again, since initPatchDirectory
     * refuses an OS code that is already present.
     */
    public void clear() {
        osMap.clear();
    }

    /**
     * Maps a system OS name by prefix, for example "Windows 10" to "win" and "Mac OS X" to "mac";
     * null, empty or unknown names give "unsupported", for which getPatchFiles finds no cache.
     */
    public static String getOS(String osName) {
    	if (!LangUtils.hasValue(osName)) {
    		return PatchOsCode.UNSUPPORTED;
        }
        if (osName.startsWith("Mac OS")) {
            return PatchOsCode.MAC;
        } else if (osName.startsWith("Windows")) {
            return PatchOsCode.WINDOWS;
        } else if (osName.startsWith("Linux")) {
            return PatchOsCode.LINUX;
        } else if (osName.startsWith("SunOS")) {
            return PatchOsCode.SOLARIS;
        }
        return PatchOsCode.UNSUPPORTED;
    }

    synchronized public void init() {
        // Checked again here because the constructor only logs a bad directory; outside the dev
        // environment the problem is logged as an error with hints, but in both cases nothing is
        // loaded.
        if (baseDir == null || !baseDir.exists() || !baseDir.canRead() || !baseDir.isDirectory()) {
            if (SystemProperties.isDevEnv()) {
                log.warn("Unable to find a valid upgrade directory. dir=" + baseDir);
            } else {
                DebugException e = new DebugException("Unable to find a valid upgrade directory. dir=" + baseDir,
                        "Is the config/property set?", "Does it exist?", "Is it a directory?",
                        "Do we have read permissions?");
                log.error("" + e.getMessage(), e);
            }
            return;
        }

        // Each OS gets a cache even when its folder is empty, so getPatchFiles returns an empty
        // list rather than the "no patch cache" warning for these five codes.
        initPatchDirectory(PatchOsCode.WINDOWS);
        initPatchDirectory(PatchOsCode.WINDOWS_64);
        initPatchDirectory(PatchOsCode.MAC);
        initPatchDirectory(PatchOsCode.LINUX);
        initPatchDirectory(PatchOsCode.SOLARIS);
    }

    private void initPatchDirectory(String osCode) {
        // Guards against a second init() without clear(), which would otherwise add the same files
        // into an existing cache.
        if (osMap.containsKey(osCode)) {
            throw new RuntimeException("OS patch entry already exists! osCode=" + osCode);
        }

        addPatches(osCode, UPGRADE_FOLDER);

        log.info("PatchListBuilder: DONE - osMap=" + osMap);
    }

    /**
     * Creates the OS folder if it is missing, and throws a RuntimeException if it cannot be made
     * or is not a directory, which aborts init() for the remaining OS codes.
     */
    private void addPatches(String osCode, String folderName) {
        String osFolderName = osCode + "/" + folderName;
        String patchFolderName = baseDir.getAbsolutePath() + "/" + osFolderName;
        File patchFolder = new File(patchFolderName);
        if (!patchFolder.exists()) {
            boolean result = FileUtility.mkdirs(patchFolder);
            if (!result) {
                throw new RuntimeException("Unable to create the upgrade folder! osCode=" + osCode + ", folder="
                        + patchFolder);
            }
        }

        if (!patchFolder.exists() || !patchFolder.isDirectory()) {
            throw new RuntimeException("Unable to find a valid upgrade folder! osCode=" + osCode + ", folder="
                    + patchFolder);
        }

        PatchCache patchCache = osMap.get(osCode);
        if (patchCache == null) {
            patchCache = new PatchCache();
            osMap.put(osCode, patchCache);
        }

        // A null listing from an I/O error and an empty folder both leave the cache empty.
        File[] files = patchFolder.listFiles();
        if (files == null || files.length < 1) {
            return;
        }
        // Files newer than the running version are skipped, so the server never offers a version
        // beyond its own; with running version 105, "106.zip" is ignored while "104.zip" is added.
        long latestVersion = CPVersion.getVersion();
        for (File file : files) {
            try {
                long version = getVersionNumber(file.getName());
                // Non-numeric names give 0 and are skipped. Two files with the same leading
                // number, such as "104.zip" and "104.jar", share a key, and whichever listFiles
                // returns later replaces the other.
                if (version > 0 && version <= latestVersion) {
                    MD5Value md5 = FileUtility.generateFileChecksum(file);
                    String url = baseUrl + "/" + osFolderName + "/" + file.getName();
                    PatchFile patchFile = new PatchFile(version, url, md5.array(), file.length(), useMessaging);
                    patchCache.addPatchFile(patchFile);
                    log.info("UPGRADE ADDED from "+ osFolderName + ";  version=" + CPVersion.asString(version) + ", md5="+md5);
                }
            } catch (Exception e) {
                log.warn("Exception loading patch file - file=" + file + ", " + e, e);
            }
        }
    }

    /**
     * Takes the text before the first dot and parses it as a long: "104.zip" gives 104, "1.2.3"
     * gives 1, "105" gives 105 and "patch.zip" gives 0; callers treat 0 or negative as not a
     * patch.
     */
    public static long getVersionNumber(String filename) {
        //strip off the extension
        String versionString = filename;
        int dotIndex = filename.indexOf(".");
        if (dotIndex >= 0) {
            versionString = filename.substring(0, dotIndex);
        }

        long version = 0l;
        try {
            version = Long.parseLong(versionString);
        } catch (NumberFormatException e) {
            version = 0l;
        }

        return version;
    }

    /**
     * Creates an empty "<version>.bogus" file in the OS upgrade folder if it is absent, and
     * returns a PatchFile for it with a null MD5 and size 0. Because its name parses to the
     * version, a later init() loads it like any other file when that version does not exceed the
     * running one.
     */
    public PatchFile getBogusPatchFile(String osCode, long version) {
        String osFolderName = osCode + "/" + UPGRADE_FOLDER;
        String patchFileName = osFolderName + "/" + version + ".bogus";
        String url = baseUrl + "/" + patchFileName;

        File file = new File(baseDir.getAbsolutePath() + "/" + patchFileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                final DebugException d = new DebugException("Exception creating bogus patch file: " + file + ", " + e, e);
                log.warn(d.getMessage(), d);
            }
        }
        return new PatchFile(version, url, MD5Value.NULL, 0, useMessaging);
    }

    /**
     * Returns patches with olderVersion < version <= newerVersion in ascending order; with cached
     * 101 to 104, olderVersion 101 and newerVersion 103 give [102, 103]. An unknown osCode yields
     * a new empty list.
     */
    synchronized public List<PatchFile> getPatchFiles(String osCode, String osArch, long olderVersion, long newerVersion) {
        List<PatchFile> patchFiles;
        PatchCache cache = osMap.get(osCode);
        if (cache != null) {
            patchFiles = cache.getPatchFiles(olderVersion, newerVersion);

            // 64-bit Windows patches override the patch at the same version. For example, 64-bit Windows version 104
            // overrides the regular 104.
            if (PatchOsCode.WINDOWS.equals(osCode) && LangUtils.hasValue(osArch) && osArch.toLowerCase().contains(PatchOsArch.WINDOWS_64)) {
                PatchCache override64Cache = osMap.get(PatchOsCode.WINDOWS_64);

                if (override64Cache != null && override64Cache.size() > 0) {
                    List<PatchFile> override64Files = override64Cache.getPatchFiles(olderVersion, newerVersion);

                    // Replace any entries at same version
                    if (override64Files.size() > 0) {
                        // The LinkedHashMap keeps the plain list's ascending order; a 64-bit patch
                        // at an existing version takes that slot, while a version present only in
                        // the 64-bit list is appended after the rest.
                        Map<Long, PatchFile> keyedFiles = new LinkedHashMap<Long, PatchFile>(patchFiles.size());
                        for (PatchFile file : patchFiles) {
                            keyedFiles.put(file.getVersion(), file);
                        }
                        for (PatchFile override : override64Files) {
                            keyedFiles.put(override.getVersion(), override);
                        }
                        patchFiles = new ArrayList<PatchFile>(keyedFiles.values());
                    }
                }
            }
        } else {
            final String msg = "NO patch cache for osCode=" + osCode;
            log.warn(msg);
            patchFiles = new ArrayList<PatchFile>(0);
        }
        return patchFiles;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        buffer.append("baseDir = ").append(baseDir);
        buffer.append(", baseUrl = ").append(baseUrl);
        buffer.append(", osMap = ").append(osMap);
        buffer.append(" ]");
        return buffer.toString();
    }

    private class PatchCache {
        /**
         * The descending comparator makes subMap(newer, older) run from newerVersion inclusive
         * down to olderVersion exclusive.
         */
        private final TreeMap<Long, PatchFile> patches = new TreeMap<Long, PatchFile>(new PatchComparator());

        public PatchCache() {

        }

        /**
         * Keyed by version, so adding a second file at the same version replaces the first.
         */
        public void addPatchFile(PatchFile patchFile) {
            Long key = new Long(patchFile.getVersion());
            patches.put(key, patchFile);
        }

        public int size() {
            return patches.size();
        }

        public List<PatchFile> getPatchFiles(long olderVersion, long newerVersion) {
            // With the reversed order the arguments go newer first; if newerVersion is below
            // olderVersion, TreeMap throws IllegalArgumentException, and equal values give an
            // empty list.
            Map<Long, PatchFile> subMap = patches.subMap(new Long(newerVersion), new Long(olderVersion));
            List<PatchFile> patchFiles = new ArrayList<PatchFile>(subMap.values());
            // Turns the descending view into ascending order, oldest patch first.
            Collections.reverse(patchFiles);

            if (log.isDebugEnabled()) {
                log.debug("getPatchFiles: old=" + olderVersion + ", new=" + newerVersion + ", patchFiles=" + patchFiles);
            }
            return patchFiles;
        }

        @Override
        public String toString() {
            // Lists patches newest first, one line each with version, URL, size and hex MD5.
            StringBuilder b = new StringBuilder("\nPatchCache:\n");
            for (PatchFile patchFile : patches.values()) {
                b.append(CPVersion.asString(patchFile.getVersion())).append(", ");
                b.append(patchFile.getUrl()).append(", ");
                b.append(patchFile.getSize()).append(", ");
                b.append(ByteArray.asHex(patchFile.getMd5Bytes())).append("\n");
            }
            return b.toString();
        }
    }

    /**
     * Orders versions descending, so the TreeMap's first key is the newest patch.
     */
    private static class PatchComparator implements Comparator<Long> {
        @Override
        public int compare(Long o1, Long o2) {
            // To reverse sort a Long, use compareTo() in the reverse order.
            // Long(0).compareTo(Long(1));
            // returns -1 because Long(0) does come before Long(1)
            // this needs to return 1 instead.
            return o2.compareTo(o1);
        }
    }

}
