/*
 * Manages one manifest directory on disk for a source/target pair. A static cache hands out a
 * single manager per pair, keyed by source id, target id and target flag. Each manager lazily
 * loads a properties file and brings older manifest versions up to version 7. It builds and opens
 * the data files (transaction log, file manifest, block manifest) and counts open sessions so
 * files close only when no session holds them. The usual order is getInstance, then initialize
 * (openManifest calls it), then openManifest/closeManifest pairs, then release; delete and
 * setNewManifestPath tear state down so the next initialize rebuilds it.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.version1.BlockArchiveVersion1;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses pick the stats type S, the properties type P and the manifest type M through
 * initStats, initProps and initManifest. Which side a manager serves comes only from
 * config.isBackupTarget(), and many branches below split on it.
 */
public abstract class ManifestManager<S extends BackupStats, P extends BackupArchiveProperties, M extends Manifest<S, ?>>
        implements IArchiveFileNames {

    private static final Logger log = LoggerFactory.getLogger(ManifestManager.class.getName());

    /**
     * Returned by getManifestPath() when no directory is set, so derived paths become relative
     * names such as "NULL_MANIFEST_PATH/cp.properties" instead of null.
     */
    public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

    /**
     * Maps getCacheKey strings to entries and is also the lock for getInstance; this class has no
     * code that removes an entry, so a pair keeps the same manager once created.
     */
    private static final Map<String, CacheEntry> cache = new HashMap<String, CacheEntry>();

    /**
     * Holds the single, static instance of a ManifestManager for a given source/target ID
     * pair (there is only one manifest on disk for a given source/target combination).
     */
    private static class CacheEntry {

        /**
         * Set once, right after reflective construction in getInstance, and read back on every
         * later lookup of the same key.
         */
        public ManifestManager manifestManager;
    }

    /**
     * Lock object guarding the lazy loading of the properties.
     */
    private static class PropsMonitor {

    }

    /**
     * Supplies ids, paths, the manager class, cache tuning and the soft-delete flag;
     * setNewManifestPath also pushes a new path into it through updatePaths.
     */
    protected final ManifestConfiguration config;

    /**
     * The manifest directory itself (makeManifestDir creates it with mkdir); null when the
     * configured path has no value, which makes isAvailable false.
     */
    private File manifestFile;

    /**
     * Parent of manifestFile, kept in step with it by setManifestFile; its validity decides
     * whether the directory may be used or created.
     */
    private File parentFile;

    private final S stats;

    /**
     * Volatile so getProperties can return an already loaded value without locking; reset to null
     * by delete, setNewManifestPath and a failed isInitialized check so the next access reloads
     * from disk.
     */
    private volatile P props;

    /**
     * Lock for the slow path of getProperties, kept apart from the instance monitor used by the
     * synchronized methods.
     */
    private PropsMonitor propsMonitor = new PropsMonitor();

    /**
     * True once initialize has built, opened and version-checked the data files; isInitialized
     * re-checks it against the disk on each call.
     */
    private boolean initialized;

    private final DataFiles dataFiles = new DataFiles();

    private final M manifest;

    /**
     * Number of sessions handed out by openManifest and not yet closed; initialize also raises it
     * briefly. closeFilesIfUnused acts only when it is zero or below.
     */
    private int openCount;

    /**
     * Copied from config in the constructor and told when makeManifestDir actually creates the
     * directory.
     */
    private IManifestManagerHandler handler;

    /**
     * Receives notifications from the manager.
     */
    public interface IManifestManagerHandler {

        /**
         * The manifest directory has been created.  This message is sent by the manager
         * after it creates the manifest directory.
         * 
         * @param manager Manager that created the dir.
         */
        public void manifestDirCreated(ManifestManager manager);

    }

    /**
     * Names of marker files kept inside the manifest directory; checkVersionBeforeOpening uses
     * whichever exist to restore a manifest version that reads as 0.
     */
    public interface MigrationIndicator {

        String IND_4_TO_5 = ".4to5ind";

        String IND_5_TO_6 = ".5to6ind";

        String IND_6_TO_7 = ".6to7ind";
    }

    /**
     * Get the cached ManifestManager for the config's source/target pair, creating it
     * if needed.
     * 
     * @param config Needed to create a new manifest manager.
     * @return ManifestManager
     */
    public static ManifestManager getInstance(ManifestConfiguration config) {
        // Lookup, construction and insertion all happen under this lock, so two threads asking for
        // the same pair cannot build two managers.
        synchronized (cache) {
            // For example source 12, target 34 on the backup-target side gives the key
            // "12|34|true".
            String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(),
                    config.isBackupTarget());
            CacheEntry entry = cache.get(cacheKey);
            if (entry == null) {
                entry = new CacheEntry();
                try {
                    // The configured class must declare a constructor taking exactly a
                    // ManifestConfiguration; any reflection or constructor failure is wrapped in a
                    // RuntimeException and nothing is cached, so a later call tries again.
                    Class<? extends ManifestManager> cl = config.getManifestManagerClass();
                    Constructor<? extends ManifestManager> c = cl
                            .getDeclaredConstructor(ManifestConfiguration.class);
                    entry.manifestManager = c.newInstance(config);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                cache.put(cacheKey, entry);
            }
            return entry.manifestManager;
        }
    }

    /**
     * The boolean is the backup-target flag, so the source-side and target-side managers for the
     * same two ids get separate keys and separate instances.
     */
    private static String getCacheKey(long sourceId, long targetId, boolean source) {
        return "" + sourceId + "|" + targetId + "|" + source;
    }

    /**
     * The asserts run only when assertions are enabled. The manifest path is set first and config
     * assigned next because initStats and initManifest may use them; handler is assigned last, so
     * initManifest sees a null handler.
     */
    protected ManifestManager(ManifestConfiguration config) {
        assert config != null;
        long sourceId = config.getSourceId();
        assert sourceId > 0;
        long targetId = config.getTargetId();
        assert targetId > 0;
        String manifestPath = config.getManifestPath();
        setManifestFile(manifestPath);
        this.config = config;
        this.stats = initStats(sourceId, targetId);
        this.manifest = initManifest(this);
        this.handler = config.getHandler();
        log.info(msg("ManifestManager constructed."));
    }

    protected abstract M initManifest(ManifestManager manifestManager);

    protected abstract S initStats(long sourceId, long targetId);

    public ManifestConfiguration getConfig() {
        return config;
    }

    /**
     * A path that hasValue rejects leaves both files null; getManifestPath then falls back to
     * NULL_MANIFEST_PATH and isAvailable returns false.
     */
    private void setManifestFile(String manifestPath) {
        if (LangUtils.hasValue(manifestPath)) {
            manifestFile = new File(manifestPath);
            parentFile = manifestFile.getParentFile();
        } else {
            manifestFile = null;
            parentFile = null;
        }
    }

    /**
     * Package-private so classes in this package can reach the data files without going through a
     * session.
     */
    DataFiles getDataFiles() {
        return dataFiles;
    }

    /**
     * Drops nothing itself; it only closes the data files when no session is open and the manager
     * is initialized.
     */
    public void release() {
        closeFilesIfUnused();
    }

    /**
     * Returns null when initialization fails or the files cannot be opened; each non-null result
     * must later go to closeManifest, because the count is raised only on success. A
     * FileNotFoundException also clears initialized so the next call runs initialize again, while
     * any other IOException leaves it set.
     */
    public synchronized Manifest openManifest() {
        if (initialize()) {
            // If this is the first time now open, open all data files
            if (openCount == 0 || !dataFiles.isOpen()) {
                if (log.isTraceEnabled()) {
                    log.trace(msg("Opening files"));
                }
                try {
                    dataFiles.openFiles();
                } catch (FileNotFoundException e) {
                    log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! "
                            + e));
                    initialized = false;
                    return null;
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception opening manifest! "
                            + e), e);
                    log.warn(d.getMessage(), d);
                    return null;
                }
            }
            // Open my count, only once the files are open
            openCount++;
            return manifest;
        } else {
            log.debug(msg("Attempting to open a manifest and not initialized!"));
            return null;
        }
    }

    /**
     * Only lowers the count, and never below zero; the files stay open until closeFilesIfUnused,
     * release or closeFiles runs. The argument is checked only for null.
     */
    public synchronized void closeManifest(Manifest manifest) {
        if (manifest != null && openCount > 0) {
            openCount--;
        }
    }

    /**
     * The cast fails with ClassCastException when this manager's properties are the server type.
     */
    public BackupClientProperties getClientProperties() throws IOException {
        return (BackupClientProperties)getProperties();
    }

    /**
     * The cast fails with ClassCastException when this manager's properties are the client type.
     */
    public BackupServerProperties getServerProperties() throws IOException {
        return (BackupServerProperties)getProperties();
    }

    /**
     * Double-checked loading: the volatile read handles the common case without locking, and the
     * second read under propsMonitor stops two threads from both building the properties.
     */
    public P getProperties() throws IOException {
        P p = props;

        // No need to synchronize on get when it is already there
        if (p != null) {
            return p;
        }
        synchronized (propsMonitor) {

            // RE-Get it now
            p = props;
            if (p == null) {
                // Properties are only built once the directory is usable and exists or can be
                // created; otherwise the caller gets an IOException and props stays null, so the
                // next call tries again.
                if (!isAvailable() || !makeManifestDir()) {
                    throw new IOException("Invalid BackupArchiveProperties! " + this);
                } else {
                    File propsFile = new File(getPropertiesFilePath());
                    // Subclass builds the object for cp.properties, then legacy files are folded
                    // in, maintenance timestamps are set up and the result is stored. props is
                    // assigned only after store succeeds.
                    p = initProps(propsFile);
                    migrateProps(p);
                    initProps(p); // Make sure everything is cool
                    p.store();
                }
                props = p;
            }
            return p;
        }
    }

    /**
     * Subclass hook that creates the properties object for the given file; its loading behaviour
     * belongs to the subclass.
     */
    protected abstract P initProps(File propsFile);

    /**
     * Folds up to two legacy files into the new properties: a ".properties" file (only on the
     * non-target side) and a "~s" state file. Each is deleted after its values are copied, and the
     * properties are stored right after, so a migrated file is not read again on the next load.
     */
    private void migrateProps(P props) throws IOException {

        // If this is old source we were talking to, migrate from properties file.
        if (!isBackupTarget()) {
            String path = getManifestPath(".properties");
            File oldPropsFile = new File(path);
            if (oldPropsFile.exists()) {
                BackupServerProperties oldProps = new BackupServerProperties(oldPropsFile);
                log.info("Migrating old properties! oldProps=" + oldProps + "; " + this);
                // Identity values are copied only when the new properties are the server type; the
                // old file is deleted either way.
                if (props instanceof BackupServerProperties) {
                    BackupSourceIdentityProperties oldIdentityProps = oldProps
                            .getBackupSourceIdentityProperties();
                    ((BackupServerProperties)props)
                            .setFromBackupSourceIdentityProperties(oldIdentityProps);
                }
                oldPropsFile.delete();
                props.store();
                log.info("DONE migrating old properties! props=" + props + "; " + this);
            }
        }

        // Migrate the state file.
        String path = getManifestPath("~s");
        File stateFile = new File(path);
        // State fields are split by properties type: server properties take the capacity and scan
        // counts, and any other type is cast to client properties and takes the completed-backup
        // time and remote manifest size.
        if (stateFile.exists()) {
            BackupState state = new BackupState(path);
            log.info("Migrating state to properties! state=" + state + "; " + this);
            props.setManifestVersion(state.getManifestVersion());
            props.setLastBackupTimestamp(state.getLastBackupTimestamp());
            props.setLastMaintenanceTimestamp(state.getLastVerificationTimestamp());
            if (props instanceof BackupServerProperties) {
                BackupServerProperties sp = (BackupServerProperties)props;
                sp.setBackupPathsLastModifiedSum(2);
                sp.setAllottedCapacity(state.getAllottedCapacity());
                sp.setNumFilesScanned(state.getNumFilesScanned());
                sp.setNumBytesScanned(state.getNumBytesScanned());
                sp.setNumRemainingFiles(state.getNumRemainingFiles());
                sp.setNumRemainingBytes(state.getNumRemainingBytes());
            } else {
                BackupClientProperties cp = (BackupClientProperties)props;
                cp.setLastCompletedBackupTimestamp(state.getLastCompletedCheckTimestamp());
                cp.setRemoteManifestSize(state.getRemoteManifestSize());
            }
            stateFile.delete();
            props.store();
            log.info("DONE migrating state to properties! props=" + props + "; " + this);
        }
    }

    /**
     * Overload taking the loaded object, not the file; getProperties calls it after migration so
     * migrated values are in place before maintenance timestamps are set up.
     */
    private void initProps(P props) throws IOException {
        // Init maintenance timestamps.
        props.initMaintenanceTimestamps();

    }

    /**
     * Returns null until getProperties has loaded once, and again after any reset; callbacks use
     * it so they never start a properties load themselves.
     */
    public P getPropertiesWithoutInitializing() {
        return props;
    }

    /**
     * Order matters. The version is settled before initDataFiles because the block manifest type
     * depends on it. initialized is set before checkVersion and initStats, so openManifest calls
     * inside them see a ready manager instead of starting again. openCount is raised for the whole
     * sequence so nested closeManifest calls cannot close the files early; the finally block
     * lowers it and closes the files unless someone else holds a session.
     */
    public synchronized boolean initialize() {
        if (!isInitialized()) {

            if (isAvailable() && makeManifestDir()) {
                openCount++;
                try {
                    checkVersionBeforeOpening();
                    dataFiles.initDataFiles();
                    dataFiles.openFiles();
                    initialized = true;
                    checkVersion();
                    initStats();
                    tagManifest(); // For informative/debug purposes
                    log.debug(msg("ManifestManager initialized."));
                } catch (Exception e) {
                    initialized = false;
                    dataFiles.deInitialize();
                    if (e instanceof FileNotFoundException) {
                        log.warn(msg("FileNotFoundException!  Setting initialized to FALSE! "
                                + e));
                    } else {
                        DebugException d = new DebugException(
                                msg("Exception initializing ManifestManager " + e), e);
                        log.warn(d.getMessage(), d);
                    }
                } finally {
                    openCount--;
                    closeFilesIfUnused();
                }
            } else {
                initialized = false;
                log.info(msg("Manifest path is invalid: " + manifestFile));
            }
        }
        return initialized;
    }

    /**
     * Returns true at once when no directory is set or it already exists. Otherwise the directory
     * is created only under a parent that confirmParent accepts, and the handler hears about it
     * only when mkdir reports success.
     */
    private boolean makeManifestDir() {
        File manifestFile = this.manifestFile;
        if (manifestFile == null || manifestFile.exists()) {
            return true;
        }
        File parentFile = this.parentFile;
        if (parentFile != null && confirmParent(parentFile)) {
            boolean created = FileUtility.mkdir(manifestFile);
            if (created) {
                log.info(msg("Manifest directory created."));
                if (handler != null) {
                    handler.manifestDirCreated(this);
                }
            }
            return created;
        } else {
            log.warn(msg("Parent is invalid when making manifest directory!"));
            return false;
        }
    }

    /**
     * Re-checks an earlier success: if the directory vanished or the data file objects were
     * dropped, the flag flips to false here, so callers such as initialize will rebuild.
     */
    public synchronized boolean isInitialized() {
        // Once initialized, make sure files are OK
        if (initialized) {
            initialized = isAvailableAndExists() && dataFiles.isInitialized();

            // So we can re-init props next time
            if (!initialized) {
                props = null;
            }
        }
        return initialized;
    }

    /**
     * Unsynchronized read with no disk check; closeFilesIfUnused and toString use it so they do
     * not change state as a side effect.
     */
    public boolean isInitializedWithoutConfirming() {
        return initialized;
    }

    /**
     * Adds an existence check on the directory itself to isAvailable, which only checks the
     * parent.
     */
    public boolean isAvailableAndExists() {
        return isAvailable() && manifestFile.exists();
    }

    /**
     * Needs both files set and a parent that isParentValid accepts; locals are copied first so a
     * concurrent setManifestFile cannot swap them between the checks.
     */
    public boolean isAvailable() {
        File manifestFile = this.manifestFile;
        File parentFile = this.parentFile;
        if (manifestFile != null && parentFile != null && isParentValid(parentFile)) {
            return true;
        }
        return false;
    }

    public boolean isUsable() {
        File manifestFile = this.manifestFile;
        return manifestFile != null;
    }

    /**
     * On macOS, when the path maps to a volume name, the volume check from FileManager replaces
     * the plain existence result; on other systems, or with no volume name, existence alone
     * decides.
     */
    protected boolean isParentValid(File parentFile) {
        boolean valid = parentFile.exists();
        if (SystemProperties.isOs(Os.Macintosh)) {
            String safePath = FileUtility.getSafePath(parentFile, Os.Macintosh);
            String volumeName = FileUtility.getMacVolumeName(safePath);
            if (volumeName != null) {
                valid = FileManager.getInstance().isValidVolume(
                        new File("/Volumes//" + volumeName));
            }
        }
        return valid;
    }

    /**
     * Hook used only by makeManifestDir before creating the directory; subclasses may override it
     * to apply a stricter rule.
     */
    protected boolean confirmParent(File parentFile) {
        return parentFile.exists();
    }

    /**
     * Closes only when no session is counted, the files are open and the manager is initialized;
     * an uninitialized manager keeps its files as they are.
     */
    public synchronized void closeFilesIfUnused() {
        if (openCount <= 0) {
            if (dataFiles.isOpen()) {
                if (isInitializedWithoutConfirming()) {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("No open manifest sessions, closing files"));
                    }
                    closeFiles();
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
                    }
                }
            }
        }
    }

    /**
     * Forces openCount to 0 even if sessions are outstanding; their later closeManifest calls stop
     * at zero because of the guard there.
     */
    public synchronized void closeFiles() {
        if (log.isTraceEnabled()) {
            log.trace(msg("Physically closing Manifest and files."));
        }
        dataFiles.closeFiles();
        openCount = 0;
    }

    /**
     * Runs before the data files exist. A version of 0 on the backup-target side deletes the whole
     * cache. On the other side the newest marker file wins: with both .5to6ind and .4to5ind
     * present, the version becomes 6. With no marker it becomes 4, and versions 1 to 3 are
     * rejected.
     */
    private void checkVersionBeforeOpening() throws IOException {
        if (getProperties().getManifestVersion() != 7) {
            if (getProperties().getManifestVersion() == 0) {
                if (isBackupTarget()) {
                    log.warn(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
                    delete();
                } else if ((new File(getMigration6To7IndicatorPath()).exists())) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));
                    getProperties()
                            .setManifestVersion(7);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 7"));
                } else if ((new File(getMigration5To6IndicatorPath()).exists())) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));
                    getProperties()
                            .setManifestVersion(6);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 6"));
                } else if ((new File(getMigration4To5IndicatorPath()).exists())) {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));
                    getProperties()
                            .setManifestVersion(5);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 5"));
                } else {
                    log.warn(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));
                    getProperties()
                            .setManifestVersion(4);
                    getProperties().store();
                    log.warn(msg("...DONE setting to 4"));
                }
            } else if (getProperties().getManifestVersion() < 4) {
                throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion="
                        + getProperties().getManifestVersion()));
            }
            // Version 5 is moved to 6 here, before initDataFiles chooses a block manifest by
            // version, and the 5to6 marker is written so a later version of 0 can be restored to
            // at least 6.
            if (getProperties().getManifestVersion() == 5) {
                new MigrationFrom5To6(this).migrate();
                File migrationIndicator = new File(getMigration5To6IndicatorPath());
                if (!migrationIndicator.exists()) {
                    log.info(msg("checkVersion(): Creating manifest migration 5>6 indicator file."));
                    migrationIndicator.createNewFile();
                }
            }
        }
    }

    /**
     * Runs after the data files are open, because the 4 to 5 and 6 to 7 migrations work on them;
     * any version other than 7 left afterwards fails initialization with an IOException.
     */
    private void checkVersion() throws IOException {
        if (getProperties().getManifestVersion() != 7) {
            if (getProperties().getManifestVersion() == 4) {
                new MigrationFrom4To5().migrate(this);
            }
            if (getProperties().getManifestVersion() == 6) {
                new MigrationFrom6To7(this).migrate();
            }
            if (getProperties().getManifestVersion() != 7) {
                throw new IOException(msg("FAILED TO MIGRATE TO CURRENT"));
            }
        }
        // Written after each successful check when missing, so a later version of 0 on the
        // non-target side is restored to at least 5.
        File migrationIndicator = new File(getMigration4To5IndicatorPath());
        if (!migrationIndicator.exists()) {
            log.info(msg("checkVersion(): Creating manifest migration 4>5 indicator file."));
            migrationIndicator.createNewFile();
        }
    }

    /**
     * Works inside its own session and returns true only when the manifest, properties and stats
     * were all reset; on failure or when no session can be opened it returns false, and the files
     * are released either way.
     */
    public synchronized boolean clear() {
        Manifest manifest = openManifest();
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"));
                manifest.clearManifest();

                getProperties().clear();

                stats.reset();
                return true;
            } catch (Exception e) {
                log.warn(msg("Exception during clear()! " + e), e);
            } finally {
                closeManifest(manifest);
                closeFilesIfUnused();
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"));
        }
        return false;
    }

    /**
     * Delete manifest, respecting the config's softDelete value.
     */
    public synchronized void delete() {
        // With softDelete on, removal is handed SoftDeleteCode.DELETED; otherwise it gets null.
        SoftDeleteCode softDeleteCode = config.isSoftDelete() ? SoftDeleteCode.DELETED
                : null;
        delete(softDeleteCode);
    }

    /**
     * Marks the manager uninitialized, closes and drops the data files and the properties, then
     * removes the directory. Any Throwable is logged at debug level and swallowed, so callers get
     * no sign of failure.
     */
    public synchronized void delete(SoftDeleteCode softDeleteCode) {
        initialized = false;
        try {
            log.info(msg("DELETING MANIFEST"
                    + (softDeleteCode != null ? " *SOFT DELETE* softDeleteCode="
                            + softDeleteCode : "")));
            closeFiles();
            dataFiles.deInitialize();
            props = null;

            // Remove the manifest or sub-manifestDir.
            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true);
        } catch (Throwable e) {
            log.debug(msg("Exception during deleteFiles()! " + e), e);
        }
    }

    /**
     * The three-part test catches a change between null and a path in either direction, and only
     * calls equals when both sides are set. A real change tears down files and properties like
     * delete, but leaves the disk alone, and updates config before the local fields.
     */
    public synchronized void setNewManifestPath(String manifestPath) {
        if (manifestFile == null && manifestPath == null) {
            if (log.isTraceEnabled()) {
                log.trace(msg("Manifest paths are both NULL...no change necessary."));
            }
        } else if ((manifestFile == null && manifestPath != null)
                || (manifestFile != null && manifestPath == null)
                || !manifestFile.equals(new File(manifestPath))) {
            log.info(msg("Setting new manifestPath=" + manifestPath));
            initialized = false;
            closeFiles();
            dataFiles.deInitialize();
            props = null;
            config.updatePaths(manifestPath);
            setManifestFile(manifestPath);
        } else if (log.isTraceEnabled()) {
            log.trace(msg("Manifest path is the same...no change necessary."));
        }
    }

    public S getStats() {
        return stats;
    }

    /**
     * Does nothing before initialization and always returns the same stats object. It opens its
     * own session; on the backup-target side it copies per-backup-set times into each
     * FileTodoStats, and on the other side it copies the data size and scan counts.
     */
    public synchronized S initStats() {
        if (initialized) {
            Manifest manifest = openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().initStats(false);
                    stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
                    P p = getProperties();
                    if (p != null) {
                        stats.setLastBackupTimestamp(p.getLastBackupTimestamp());
                        stats.setLastCompletedBackupTimestamp(p
                                .getLastCompletedBackupTimestamp());
                        stats.setManifestSize(getTotalManifestSize());
                        stats.setCompactStats(p.getReportCompactStats());
                        if (isBackupTarget()) {
                            BackupClientProperties cp = (BackupClientProperties)p;
                            BackupClientStats bcs = (BackupClientStats)stats;
                            for (FileTodoStats fts : bcs.getAllFileTodoStats()) {
                                Long setId = fts.getBackupSetId();
                                long nextBackupTimestamp = cp.getNextBackupTimestamp(setId);
                                // A next-backup time more than 172800000 ms (two days) ahead is
                                // reset to -1 and stored. For example, now 1,000,000,000,000 and a
                                // stored 1,000,200,000,000 is 200,000,000 ahead, so it is reset.
                                if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
                                    log.warn(msg("Resetting INVALID nextBackupTimestamp="
                                            + nextBackupTimestamp + ", backupSetId="
                                            + setId));
                                    nextBackupTimestamp = -1;
                                    cp.setNextBackupTimestamp(setId, nextBackupTimestamp);
                                    cp.store();
                                }
                                fts.setNextBackupTimestamp(nextBackupTimestamp);
                                long lastBackupTimestamp = cp
                                        .getLastBackupTimestamp(setId);
                                fts.setLastBackupTimestamp(lastBackupTimestamp);
                                long lastCompletedBackupTimestamp = cp
                                        .getLastCompletedBackupTimestamp(setId);
                                fts.setLastCompletedBackupTimestamp(lastCompletedBackupTimestamp);
                                long resumeTimestamp = cp.getResumeTimestamp(setId);
                                fts.setResumeTime(resumeTimestamp);
                            }
                            bcs.setRemoteManifestSize(cp.getRemoteManifestSize());
                        } else {
                            BackupServerProperties sp = (BackupServerProperties)p;
                            BackupServerStats bss = (BackupServerStats)stats;
                            bss.setDataSize(dataFiles.getBlockDataFileLength());
                            bss.setNumFilesScanned(sp.getNumFilesScanned());
                            bss.setNumBytesScanned(sp.getNumBytesScanned());
                            bss.setNumRemainingFilesToBackup(sp.getNumRemainingFiles());
                            bss.setNumRemainingSourceBytes(sp.getNumRemainingBytes());
                        }
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException(
                            msg("Exception during initStats() " + e), e);
                    log.warn(d.getMessage(), d);
                } finally {
                    // Only the session count is lowered here; unlike clear, the files are not
                    // closed afterwards.
                    closeManifest(manifest);
                }
            }
        }
        return stats;
    }

    /**
     * Sums the lengths of the three data files only; the result is 0 before initDataFiles.
     */
    public synchronized long getManifestSize() {
        return dataFiles.getSize();
    }

    /**
     * Measures the whole directory, including files that are not data files, and returns -1 when
     * the directory is unavailable or missing.
     */
    public synchronized long getTotalManifestSize() {
        // All files for this cache (data files + trash + etc)
        long total = -1;
        if (isAvailableAndExists()) {
            total = FileUtility.calcDiskUsage(manifestFile);
        }
        return total;
    }

    /**
     * On the non-target side, writes a file named after the source id, holding that id as text;
     * for source 42 that is "<dir>/42" containing "42". An existing tag is left as it is.
     */
    private void tagManifest() {
        // Add a file/tag to the manifest dir...just informative...
        if (!isBackupTarget()) {
            String sourceGuidStr = "" + getSourceId();
            File idPath = new File(getManifestPath(sourceGuidStr));
            if (!idPath.exists()) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(idPath);
                    out.write(sourceGuidStr.getBytes());
                    out.flush();
                } catch (Exception e) {
                    log.warn("Failed to tag manifest folder! idPath=" + idPath);
                } finally {
                    IOUtil.close(out);
                }
                log.info(msg("Manifest tagged."));
            }
        }
    }

    public boolean isBackupTarget() {
        return config.isBackupTarget();
    }

    public BackupId getBackupId() {
        return config.getBackupId();
    }

    public long getSourceId() {
        return config.getSourceId();
    }

    public long getTargetId() {
        return config.getTargetId();
    }

    /**
     * The collection is stored compressed in "cpbp", replacing any earlier file.
     */
    public synchronized void saveSecurePathSets(Collection<SecurePathSet> securePathSets)
            throws IOException {
        File file = new File(getSecurePathSetsPath());
        writeObject(securePathSets, file);
    }

    public synchronized boolean hasSecurePathSets() {
        File file = new File(getSecurePathSetsPath());
        return file.exists();
    }

    /**
     * When the file holds a single legacy SecurePathSet, the cast to Collection throws and is
     * caught, so paths stays null. The second read then wraps that set in a list and saves it
     * back, and later loads take the first path. Returns null when the file is missing or empty.
     */
    public synchronized Collection<SecurePathSet> getSecurePathSets() {
        // If can't load one set, try getting the legacy single object
        File file = new File(getSecurePathSetsPath());
        Collection<SecurePathSet> paths = null;
        try {
            paths = (Collection<SecurePathSet>)readObject(file, "secure path sets");
        } catch (Exception e) {
            log.warn(msg("Exception getting secure path sets, try legacy. " + e));
        }
        if (paths == null) {
            try {
                SecurePathSet legacy = (SecurePathSet)readObject(file,
                        "legacy secure path set");
                if (legacy != null) {
                    log.info(msg("Adding legacy secure path " + legacy));
                    paths = new ArrayList<SecurePathSet>();
                    paths.add(legacy);
                    saveSecurePathSets(paths);
                }
            } catch (Exception e) {
                DebugException d = new DebugException(
                        msg("Exception getting legacy secure path set. " + e), e);
                log.warn(d.getMessage(), d);
            }
        }
        return paths;
    }

    /**
     * Stored compressed in "cprp", replacing any earlier file.
     */
    public synchronized void saveRemoteRetentionPolicy(RetentionPolicy policy)
            throws IOException {
        File file = new File(getRetentionPolicyPath());
        writeObject(policy, file);
    }

    public synchronized boolean hasRemoteRetentionPolicy() {
        File file = new File(getRetentionPolicyPath());
        return file.exists();
    }

    /**
     * Returns null when the file is missing or empty, or when the content is not a
     * RetentionPolicy.
     */
    public synchronized RetentionPolicy getRemoteRetentionPolicy() {
        RetentionPolicy policy = null;
        try {
            File file = new File(getRetentionPolicyPath());
            policy = (RetentionPolicy)readObject(file, "retention policy");
        } catch (Exception e) {
            DebugException d = new DebugException(msg("Exception getting retention policy. "
                    + e), e);
            log.warn(d.getMessage(), d);
        }
        return policy;
    }

    /**
     * Deletes the old file, serialises and compresses the object, then writes the bytes. The
     * stream is closed even when the write throws.
     */
    private void writeObject(Object object, File file) throws IOException {
        file.delete();
        byte[] bytes = CompressUtility.compressObject(object);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Returns null for a missing or empty file and for any read or decompression error, which is
     * only logged. The buffer is sized from the file length cast to int.
     */
    private Object readObject(File file, String msg) {
        Object object = null;
        FileInputStream in = null;
        try {
            if (file.exists() && file.length() > 0) {
                Stopwatch st = new Stopwatch();
                in = new FileInputStream(file);
                byte[] bytes = new byte[(int)file.length()];
                in.read(bytes);
                object = CompressUtility.uncompressObject(bytes);
                log.trace(msg("Done loading " + msg + ". time(ms)=" + st.stop()));
            }
        } catch (Exception e) {
            log.warn(msg("Exception getting " + msg + "! " + e));
        } finally {
            IOUtil.close(in);
        }
        return object;
    }

    /**
     * Each file name here is joined to the manifest directory by getManifestPath(String).
     */
    private String getTransactionLogPath() {
        return getManifestPath("cptl");
    }

    public String getFileManifestPath() {
        return getManifestPath("cpfmf");
    }

    public String getBlockManifestPath() {
        return getManifestPath("cpbmf");
    }

    private String getPropertiesFilePath() {
        return getManifestPath("cp.properties");
    }

    public boolean propertiesExists() {
        return new File(getPropertiesFilePath()).exists();
    }

    String getMigration4To5IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_4_TO_5);
    }

    String getMigration5To6IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_5_TO_6);
    }

    String getMigration6To7IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_6_TO_7);
    }

    public String getFileHistoryDataFilePath() {
        return getManifestPath("cphdf");
    }

    private String getSecurePathSetsPath() {
        return getManifestPath("cpbp");
    }

    private String getRetentionPolicyPath() {
        return getManifestPath("cprp");
    }

    /**
     * For example, a directory "/data/m" and "cptl" give "/data/m/cptl"; with no directory the
     * prefix is NULL_MANIFEST_PATH.
     */
    public String getManifestPath(String path) {
        return getManifestPath() + "/" + path;
    }

    public String getManifestPath() {
        return manifestFile != null ? manifestFile.getPath() : NULL_MANIFEST_PATH;
    }

    public String getManifestParentAbsolutePath() {
        return parentFile != null ? parentFile.getAbsolutePath() : NULL_MANIFEST_PATH;
    }

    /**
     * Appends toString so each log line carries side, backup id, session count, state and
     * directory.
     */
    private String msg(String msg) {
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // BT marks the backup-target side and BS the other side. dataFiles.open is read without a
        // lock, so the value is only a snapshot.
        b.append("MM[").append(isBackupTarget() ? "BT " : "BS ").append(getBackupId());
        b.append(": openCount=").append(openCount);
        b.append(", initialized = ").append(initialized);
        b.append(", dataFiles.open = ").append(dataFiles.open);
        b.append(", ").append(manifestFile);
        b.append("]");
        return b.toString();
    }

    /**
     * Writes the current state at info level; the block data length is logged only for
     * IBlockArchive managers, and pointers only for MultiBlockArchive ones.
     */
    public void log() {
        if (initialized) {
            log.info("ManifestManager=" + this);
            log.info("ManifestManager.props=" + props);
            log.info("ManifestManager.dataFiles.size=" + dataFiles.getSize());
            log.info("ManifestManager.dataFiles.tl=" + dataFiles.getTransactionLog());
            log.info("ManifestManager.dataFiles.fmf=" + dataFiles.getFileManifest());
            IBlockManifest bmf = dataFiles.getBlockManifest();
            log.info("ManifestManager.dataFiles.bmf=" + bmf);
            if (bmf != null) {
                log.info("ManifestManager.dataFiles.bmf.length=" + bmf.length());
                if (bmf instanceof IBlockArchive) {
                    log.info("ManifestManager.dataFiles.blockDataFileLength="
                            + dataFiles.getBlockDataFileLength());
                }
                if (bmf instanceof MultiBlockArchive) {
                    ((MultiBlockArchive)bmf).logPointers();
                }
            }
            if (isBackupTarget()) {
                log.info("ManifestManager.dataFiles.blockCache="
                        + dataFiles.getBlockLookupCache());
            }
        } else {
            log.info("ManifestManager NOT initialized");
        }
    }

    /**
     * Inner class holding the transaction log, file manifest, block manifest and, on the
     * backup-target side, the block lookup cache. It builds paths and reads config and properties
     * through the outer manager. open records whether openFiles has succeeded since the last
     * close.
     */
    class DataFiles {

        private boolean open;

        private TransactionLog transactionLog;

        private FileManifest fileManifest;

        private IBlockManifest blockManifest;

        private BlockLookupCache blockLookupCache;

        /**
         * Closes any earlier set, then builds a new one. On the backup-target side a multi-source
         * block manifest and lookup cache are tuned from config. Elsewhere, version 6 or higher
         * uses MultiBlockArchive, wrapped as LegacyMultiBlockArchive when non-empty ~bmf/~bdf
         * files exist; older versions use those two files directly.
         */
        private void initDataFiles() throws IOException {

            if (transactionLog != null) {
                log.debug(msg("Closing existing data files during initDataFiles!"));
            }

            try {
                closeFiles();
            } catch (Throwable e) {
                log.warn(msg("Exception closing existing data file during initDataFiles - e="
                        + e), e);
            }
            transactionLog = new TransactionLog(getTransactionLogPath());
            fileManifest = new FileManifest(getFileManifestPath(),
                    getFileHistoryDataFilePath());
            fileManifest.setModifiedHandler(new FileManifestModifiedHandler());
            if (isBackupTarget()) {
                blockManifest = new MultiSourceBlockManifest(getManifestPath());
                float weakLF = config.getWeakCacheLoadFactor();
                float strongLF = config.getStrongCacheLoadFactor();
                int strongMax = config.getStrongCacheMaxSize();
                blockLookupCache = new BlockLookupCache((ISourceBlockManifest)blockManifest,
                        weakLF, strongLF, strongMax);
            } else {
                if (getProperties().getManifestVersion() >= 6) {
                    BlockArchiveVersion1 version1 = null;
                    File bmf = new File(getManifestPath("~bmf"));
                    File bdf = new File(getManifestPath("~bdf"));
                    // The legacy pair is used only when both files exist and both have content; a
                    // pair that exists with an empty member is deleted, and a single file alone is
                    // left as it is.
                    if (bmf.exists() && bdf.exists()) {
                        if (bmf.length() > 0 && bdf.length() > 0) {
                            version1 = new BlockArchiveVersion1(bmf.getPath(),
                                    bdf.getPath());
                        } else {
                            log.info("Removing legacy version 1 files. - bmf=" + bmf
                                    + ", bdf=" + bdf);
                            bmf.delete();
                            bdf.delete();
                        }
                    }
                    long id = getSourceId();
                    if (version1 != null) {
                        // Legacy support = switch to our LegacyMultiBlockArchive if we
                        // have legacy version ~bmf/~bdf files
                        log.info("Legacy version1 support - version1=" + version1);
                        blockManifest = new LegacyMultiBlockArchive(getManifestPath(),
                                version1, id);
                    } else {
                        blockManifest = new MultiBlockArchive(getManifestPath(), id);
                    }
                    ((MultiBlockArchive)blockManifest).setMaxBlockDataFileSize(config
                            .getBlockArchiveDataFileSize());
                } else {
                    String bmfPath = getManifestPath("~bmf");
                    String bdfPath = getManifestPath("~bdf");
                    blockManifest = new BlockArchiveVersion1(bmfPath, bdfPath);
                }
            }
            // Registered on every kind of block manifest so removed blocks reach the transaction
            // log through BlockArchiveHandler.
            blockManifest.setModifiedHandler(new BlockArchiveHandler());
        }

        /**
         * Drops all four references after closing; the gc request is made only if a set had been
         * built, as shown by a non-null transaction log.
         */
        private void deInitialize() {
            closeFiles();
            boolean shouldGc = transactionLog != null;
            transactionLog = null;
            fileManifest = null;
            blockManifest = null;
            blockLookupCache = null;
            if (shouldGc) {
                SystemProperties.gc("deInitialize data files");
            }
        }

        /**
         * Opens in a fixed order and sets open only after all three succeed, so a failure partway
         * leaves the flag false.
         */
        private void openFiles() throws IOException {
            DataFile.open(transactionLog);
            DataFile.open(fileManifest);
            DataFile.open(blockManifest);
            open = true;
        }

        private boolean isInitialized() {
            return transactionLog != null && fileManifest != null && blockManifest != null;
        }

        /**
         * Clears the flag first, so the state reads as closed even if one of the close calls
         * fails.
         */
        private void closeFiles() {
            open = false;
            DataFile.close(transactionLog);
            DataFile.close(fileManifest);
            DataFile.close(blockManifest);
        }

        public boolean isOpen() {
            return open;
        }

        TransactionLog getTransactionLog() {
            return transactionLog;
        }

        FileManifest getFileManifest() {
            return fileManifest;
        }

        IBlockManifest getBlockManifest() {
            return blockManifest;
        }

        public BlockLookupCache getBlockLookupCache() {
            return blockLookupCache;
        }

        /**
         * Only the transaction log is null-checked; the sum assumes the other two were set
         * alongside it, as initDataFiles does.
         */
        long getSize() {
            long total = 0;
            if (transactionLog != null) {
                total += transactionLog.length();
                total += fileManifest.length();
                total += blockManifest.length();
            }
            return total;
        }

        /**
         * Returns 0 when the block manifest is missing or is not an IBlockArchive.
         */
        long getBlockDataFileLength() {
            if (blockManifest != null && blockManifest instanceof IBlockArchive) {
                return ((IBlockArchive)blockManifest).getBlockDataFileLength();
            }
            return 0;
        }

        /**
         * Callbacks from the file manifest; they reach the outer manifest and properties so that
         * changes in the file manifest carry over to the backup files and to later syncs.
         */
        private class FileManifestModifiedHandler implements
                FileManifest.IFileManifestHandler {

            /**
             * Only on the non-target side is the backup file truncated; any failure is logged and
             * the removal still stands.
             */
            public void fileManifestEntryRemoved(FileId fileId) {
                if (!isBackupTarget()) {
                    // Make sure deleting from manifest also deletes backup file from the
                    // repository
                    log.info(msg("Truncating file because FMF entry was removed. fileId="
                            + fileId));
                    try {
                        manifest.truncateBackupFile(fileId, true);
                    } catch (IOException e) {
                        DebugException d = new DebugException(
                                "Exception truncating backup file - fileId=" + fileId
                                        + ", " + e, e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }

            /**
             * The transaction log is always cleared. On the non-target side, replaceManifest is
             * set and stored only if properties are already loaded; otherwise the flag is skipped.
             */
            public void fileManifestCleared() {
                // Reach into the txLog and clear/reset the TL
                log.debug(msg("Handled file manifest cleared.  Clearing TX Log. "));
                try {
                    manifest.getTxLog().clear();
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception clearing TX Log. " + e,
                            e);
                    log.warn(d.getMessage(), d);
                }
                if (!isBackupTarget()) {
                    P props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        ((BackupServerProperties)props).setReplaceManifest(true).store();
                    }
                }
            }

            /**
             * Flags an FMF repair on loaded properties. The non-target side also sets
             * replace-manifest and maintenance-required, and queues a reduce unless one is
             * running. Nothing is flagged when properties are not loaded, though the log is still
             * cleared.
             */
            public void fileManifestCorrupted() {
                try {
                    log.warn(msg("Handled file manifest CORRUPTED. Clearing TX Log to trigger sync and indicating FMF repair needed!"));
                    manifest.getTxLog().clear();
                    P props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        props.setFmfRepairNeeded(true);
                        if (!isBackupTarget()) {
                            ((BackupServerProperties)props).setReplaceManifest(true)
                                    .setMaintenanceRequired(true);
                            if (!props.isReducing()) {
                                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
                            }
                        }
                        props.store();
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception handling file "
                            + "manifest corrupted. " + e, e);
                    log.warn(d.getMessage(), d);
                }
            }
        }

        /**
         * On the non-target side each removed block becomes a BlockRemoved transaction stamped
         * with the current time; a commit failure is logged and the block stays removed.
         */
        private class BlockArchiveHandler implements IBlockManifest.IBlockManifestHandler {

            public void blockRemoved(long blockNumber) {
                if (!isBackupTarget()) {
                    log.trace(msg("Creating block removed tx. " + blockNumber));
                    try {
                        manifest.getTxLog().commitTransaction(
                                new BlockRemoved(System.currentTimeMillis(), blockNumber));
                    } catch (IOException e) {
                        DebugException d = new DebugException(
                                "Exception creating block removed tx! " + blockNumber + e,
                                e);
                        log.warn(d.getMessage(), d);
                    }
                }
            }
        }
    }
}
