package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.handler.BlockRestoreTool;
import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.BackupClientProperties;
import com.renrilin.backup.manifest.BackupServerProperties;
import com.renrilin.backup.manifest.BlockArchive;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.FileManifest.FileManifestEntry;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.IVersionReductionTransaction;
import com.renrilin.backup.manifest.transaction.MissingParent;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.LimitVersionOverTimeRetentionPolicy;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArchiveMaintenanceJob {

	private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceJob.class.getName());

	private static final long REDUCE_TX_INTERVAL = 15 * 60 * 1000L;
	private static final long STATS_SET_INTERVAL = 1000L;

	private static final long REMOTE_STATS_SET_INTERVAL = 4990L;

	public static final int PATH_CACHE_SIZE = 10000;

	// Set by constructor
	private final IArchiveMaintenanceResource resource;
	// Retrieved from resource
	private final ArchiveMaintenanceStats stats;

	private final VerifyBlocksProgressControl verifyBlocksControl = new VerifyBlocksProgressControl();
	private final Step2ProgressControl step2Control = new Step2ProgressControl();
	private final Step3ProgressControl step3Control = new Step3ProgressControl();
	private final Step4ProgressControl step4Control = new Step4ProgressControl();
	private final BlockValidator blockValidator = new BlockValidator();
	// Same buffer is used for both target and source
	private final FileManifest.FMFEntryBuffer entryBuffer = new FileManifest.FMFEntryBuffer();

	private Date executeDate;

	private long statsNextTime;
	private long statsNextRemoteTime;

	private final ManifestManager manifestManager;
	private final boolean isBackupTarget;
	private final Control control;
	/**
	 * Missing parents already reported by this job, so each is committed only once.
	 */
	private final Set<FileId> missingParentIds = new HashSet<FileId>();
	/**
	 * Compared against the policy's last modification to decide whether the policy can be skipped.
	 */
	private long lastMaintenanceTimestamp;
	private boolean completedFiles;

	// REDUCE
	private boolean reduceEnabled;
	// On by default; on the target it is read from the client properties during init()
	private boolean verifyBlocks = true;
	// This is set to true by default but turned off during tests
	private boolean checksumBlocks = true;
	// See comments on CompactBlocksPercentScrapRule
	private double scrapPercentAllowed = .1;
	// Source only
	private boolean verifySourceLength;

	private boolean verifyRestore;
	// Whatever is sent to us by the connector
	private DataKeyInfo dataKeyInfo;

	private RestoreTool restoreTool;
	private VerifyBlocksProcedure verifyBlocksProcedure;

	private long lastReduceTxTimestamp;
	private RetentionPolicy retentionPolicy;
	private long retentionPolicyLastMod;
	private long retentionPolicyBeginningOfPrevYear;
	private SizedMap<FileId, String> securePathCache;
	private List<FileId> debuggingFileIds = new ArrayList<FileId>();
	private SecurePathSet[] pathSets;
	private byte keepBlockState;
	private int startEntryNum;
	private int numToProcess;
	private FileId lastFileId;
	private FileId confirmLastFileId;
	private int numInPoint = 0;
	private int numNotSelected;
	private int numDeleted;
	private int numWithVersionsRemoved;
	// Important stats
	private int numBadFiles = 0;
	private long numBlocksFailedVerify = 0L;
	private IVersionReductionTransaction remoteTransaction;

	private final boolean commitBadFiles;

	public ArchiveMaintenanceJob(IArchiveMaintenanceResource resource, Control control) {
		this.resource = resource;
		this.manifestManager = resource.getManifestManager();
		ArchiveMaintenanceStats stats = resource.getArchiveMaintenanceStats();

		// Reset the stats if they exist but the ReduceState is OFF or QUEUED.  Since ON could be restored,
		// we want to keep the stats in that case.
		BackupArchiveProperties props = manifestManager.getPropertiesWithoutInitializing();
		// New stats are created when none exist or when no reduction is in progress (OFF or
		// QUEUED). Stats from a reduction that is under way are kept so its progress continues.
		if (stats == null || (props != null && (props.getReduceState() == ReduceState.OFF || props.getReduceState() == ReduceState.QUEUED))) {
			log.info(msg("Creating new maint stats."));
			stats = new ArchiveMaintenanceStats(manifestManager.getSourceId(), manifestManager.getTargetId());
		}
		this.stats = stats;
		this.isBackupTarget = resource.isBackupTarget();
		this.control = control;
		// Only the source commits bad files; the target instead clears its tx log when a file
		// fails.
		this.commitBadFiles = !isBackupTarget;
		if (commitBadFiles) {
			log.info(msg("commitBadFiles is TRUE"));
		}
	}

	public ArchiveMaintenanceStats getStats() {
		return stats;
	}

	// Tests only
	public void setChecksumBlocks(boolean checksumBlocks) {
		this.checksumBlocks = checksumBlocks;
	}

	public double getScrapPercentAllowed() {
		return scrapPercentAllowed;
	}

	public void setScrapPercentAllowed(double scrapPercentAllowed) {
		this.scrapPercentAllowed = scrapPercentAllowed;
	}

	// Tests only
	public void setVerifyBlocks(boolean verifyBlocks) {
		this.verifyBlocks = verifyBlocks;
	}

	// Tests only
	public void setVerifyRestore(boolean verifyRestore) {
		this.verifyRestore = verifyRestore;
	}

	// Tests only
	public void setSecurePathCache(SizedMap<FileId, String> securePathCache) {
		this.securePathCache = securePathCache;
	}

	public void setDataKeyInfo(DataKeyInfo dataKeyInfo) {
		this.dataKeyInfo = dataKeyInfo;
		log.info(msg("dataKeyInfo=" + dataKeyInfo));
	}

	public final void enableReduce(RetentionPolicy retentionPolicy, Collection<SecurePathSet> pathSets) {
		// Reduce stays enabled even with a null policy or null path sets. A null policy skips
		// deleted-file and version removal. Null path sets leave every file selected.
		this.reduceEnabled = true;
		// Policy can be null when we are just trying to validate files
		this.retentionPolicy = retentionPolicy;
		if (retentionPolicy == null) {
			log.warn(msgR("NULL retention policy...skipping file reduction! retentionPolicy=" + retentionPolicy));
		}
		// If someone has badly configured pathSets, throw a warning and don't reduce
		if (pathSets == null) {
			log.warn(msgR("NULL secure path sets...skipping file reduction! pathSets=" + pathSets));
			this.pathSets = null;
		} else {
			SecurePathSet[] array = pathSets.toArray(new SecurePathSet[pathSets.size()]);
			if (isSetEmpty(array)) {
				log.warn(msgR("EMPTY secure path set...skipping file reduction! pathSets=" + pathSets));
				this.pathSets = null;
			} else {
				this.pathSets = array;
			}
		}
	}

	private void setExecuteDate(Date executeDate) {
		this.executeDate = executeDate;
		if (retentionPolicy != null && retentionPolicy instanceof LimitVersionOverTimeRetentionPolicy) {
			// Initialize LimitVersionOverTimeRetentionPolicy calculaters which will be used to check each fileId
			LimitVersionOverTimeRetentionPolicy rp = (LimitVersionOverTimeRetentionPolicy) retentionPolicy;
			// The calculators need the execute date. The two cached values feed the skip-policy
			// test in reduce().
			rp.initCalculater(executeDate);
			// Cache up the values that we will need later for checking lastMod and beginning of previous year.
			retentionPolicyLastMod = rp.getLastModified();
			retentionPolicyBeginningOfPrevYear = rp.getBeginningOfPrevYear();
		}
	}

	private int getExecuteTimestampInHours() {
		// Hours since the epoch; this is the resolution transactions carry. For example, 7200000
		// ms gives 2. Minutes are dropped, so a replayed execute date is the start of that hour.
		return (int) (executeDate.getTime() / 3600000L);
	}

	private Date getExecuteDateFromTimestampInHours(int timestampInHours) {
		// The cast to long comes before the multiply. Without it, int overflows above about 596
		// hours.
		return new Date((long) timestampInHours * 3600000L);
	}

	// Get the archive maintenance queue ready to process our first run or continue our last one.
	private void init(Manifest manifest, BackupArchiveProperties props) throws IOException {
		setStats(true);

		// Last maintenance ts is used during reduce even if we aren't running reduce since we may be running verify.
		lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();

		if (reduceEnabled) {
			BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
			// A stored OFF overrides enableReduce for this run.
			reduceEnabled = reduceState != BackupArchiveProperties.ReduceState.OFF;
			if (reduceEnabled) {
				log.info(msgR("init(): Reduce is enabled - reduceState=" + reduceState));

				// When a queued reduction starts on the source, toggle the keep block state.
				if (reduceState == ReduceState.QUEUED && !isBackupTarget) {
					byte keepBlockState = props.getKeepBlockState();
					// Toggles between 1 and 2 so this reduction's keep marks differ from the
					// previous one's. A stored 1 becomes 2, and a stored 0 or 2 becomes 1. The
					// first reduction therefore uses 1.
					if (keepBlockState != 0 && keepBlockState != 2) {
						keepBlockState = 2;
					} else {
						keepBlockState = 1;
					}
					log.info(msgR("init(): Toggled keepBlockState=" + keepBlockState));

					// Set the reduce state to STEP_1 (and store the properties)
					reductionStarted(manifest, props, keepBlockState);
				}
				// Read back after reductionStarted so both source and target use the persisted
				// keep state.
				this.keepBlockState = props.getKeepBlockState();
				log.info(msgR("init(): keepBlockState=" + keepBlockState));
				// Guards the toggled or stored value against anything BlockRecord does not accept
				// as a keep state.
				if (!BlockRecord.isKeepState(keepBlockState)) {
					throw new DebugRuntimeException(msgR("INVALID keepBlockState=" + keepBlockState));
				}
				log.info(msgR("init(): pathSets=" + Arrays.toString(pathSets)));
				log.info(msgR("init(): retentionPolicy=" + retentionPolicy));

				// Create a path cache if none was provided.
				if (securePathCache == null) {
					securePathCache = new SizedMap<FileId, String>(PATH_CACHE_SIZE);
				}
				this.lastReduceTxTimestamp = System.currentTimeMillis();
			} else {
				log.warn(msgR("init(): Told to reduce but reduce state is OFF! reduceState=" + reduceState));
			}
		}

		if (!isBackupTarget) {
			this.verifySourceLength = props.isVerifySourceLength();
			if (verifySourceLength) {
				log.info(msg("init(): verifySourceLength is true."));
			}
			this.verifyRestore = verifyRestore || ((BackupServerProperties) props).isVerifyRestore();
		}

		// On the target, verify blocks comes from the client properties.
		if (isBackupTarget) {
			// The target's flag comes from the VR STARTED transaction, stored by
			// applyReductionStartedTx.
			this.verifyBlocks = ((BackupClientProperties) props).isVerifyBlocks();
		}
		log.info(msg("init(): verifyBlocks=" + verifyBlocks));
		if (verifyBlocks) {
			stats.setDeepMaintenance(true);
			// Start the procedure used during verify blocks
			float verifyBlocksLoadFactor = manifestManager.getConfig().getVerifyBlocksLoadFactor();
			log.info(msg("init(): verifyBlocksLoadFactor=" + verifyBlocksLoadFactor));
			verifyBlocksProcedure = new VerifyBlocksProcedure(isBackupTarget, manifest, control, verifyBlocksLoadFactor);
		}

		// If we can verify restores, init the restore tool
		initRestoreTool(props);

		long runDuration = props.getRunDuration();
		stats.setDuration(runDuration);
	}

	private void initRestoreTool(BackupArchiveProperties props) {
		// The restore tool exists only on the source, and only when the key's checksum matches the
		// one stored in the properties.
		if (!isBackupTarget) {
			DataKey privateKey = resource.getPrivateKey(dataKeyInfo);
			if (privateKey != null) {
				try {
					MD5Value dataKeyChecksumFromProps = ((BackupServerProperties) props).getDataKeyChecksum();
					if (dataKeyChecksumFromProps != null && dataKeyChecksumFromProps.equals(privateKey.getChecksum())) {
						log.info(msg("init(): Private key checksum matches. privateKeyChecksumFromProps=" + dataKeyChecksumFromProps));
						BackupCiphers ciphers = new BackupCiphers(privateKey);
						restoreTool = new RestoreTool(msgShort("MAINT"), new BlockRestoreTool(), ciphers);
						blockValidator.setRestoreTool(restoreTool);
					} else {
						log.warn(msg("Private key checksum failed! Not using for verification. privateKeyChecksumFromProps=" + dataKeyChecksumFromProps + ", privateKey=" + privateKey));
					}
				} catch (Exception e) {
					DebugException d = new DebugException(msg("Exception creating ciphers! " + e), e);
					log.warn(d.getMessage(), d);
				}
			} else {
				log.info(msg("Private key not available."));
			}
		}
	}

	private void reductionStarted(Manifest manifest, BackupArchiveProperties props, byte keepBlockState) throws IOException {
		if (reduceEnabled) {
			// Acts only on QUEUED, so a replayed or repeated start does not reset a reduction
			// already in STEP_1 or later.
			if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
				setStats(true);
				if (!isBackupTarget) {
					// The execute hour travels with the transaction so the target replays against
					// the same date.
					IVersionReductionTransaction tx = new VersionReductionStarted(System.currentTimeMillis(), keepBlockState, verifyBlocks, getExecuteTimestampInHours());
					log.info(msgR("Committing VR STARTED " + tx));
					manifest.getTxLog().commitTransaction(tx);
				} else {
					// The target never originates a STARTED transaction. It may only enter STEP_1
					// while replaying one, which applyReductionStartedTx stores beforehand.
					if (!(remoteTransaction instanceof VersionReductionStarted)) {
						throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionStarted - remoteTransaction=" + remoteTransaction));
					}
				}

				log.info(msgR("Setting to STEP_1, keepBlockState=" + keepBlockState + " & clearing resume point."));
				props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES);
				props.setKeepBlockState(keepBlockState);
				props.setStartEntryNum(0);
				// Clearing this flag lets one corruption notification go out per reduction.
				props.setCorruptionEmailSent(false);
				// Duration tracks the current run duration.  We start at 0 here but multiple calls to finishedRun will
				// increase the duration.
				props.setRunDuration(0L);
				stats.setDuration(0L);
				props.store();
				startEntryNum = 0;
			}
		}
	}

	public void applyReductionStartedTx(Manifest manifest, VersionReductionStarted started) throws IOException {
		log.info(msgR("Applying VR STARTED - " + started));

		// Save the remote transaction to make sure that corresponding reduce points follow up with this tx
		this.remoteTransaction = started;

		// Start with the properties
		BackupClientProperties props = manifestManager.getClientProperties();
		ReduceState reduceState = props.getReduceState();
		// Only logged; the replayed start still re-queues the reduction.
		if (reduceState != ReduceState.OFF) {
			log.warn(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
		}

		// Take verify blocks from the transaction and queue the reduction
		byte keepBlockState = started.getKeepBlockState();
		boolean verifyBlocks = started.isVerifyBlocks();
		log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState + ", verifyBlocks=" + verifyBlocks));
		props.setVerifyBlocks(verifyBlocks);
		props.setReduceState(ReduceState.QUEUED);
		props.store();

		// Start!
		reductionStarted(manifest, props, keepBlockState);
	}

	public void applyReductionPointTx(VersionReductionPoint point) throws IOException, ClearTxLogException {
		log.info(msgR("Applying VR POINT - " + point));

		// Save the remote transaction to make sure that corresponding reduce points follow up with this tx
		this.remoteTransaction = point;

		// Store the new point
		startEntryNum = point.getStartingEntryNumber();
		// Sets where the next processFiles pass stops on the target.
		numToProcess = point.getNumberOfEntries();
		confirmLastFileId = point.getFileId();

		BackupArchiveProperties props = manifestManager.getProperties();
		// startEntryNum > 0 means this point continues a pass, so the counters persisted by the
		// previous point are reloaded.
		if (startEntryNum > 0) {
			// If we are continuing, restore the run stats
			this.numNotSelected = props.getNumNotSelected();
			this.numDeleted = props.getNumDeleted();
			this.numWithVersionsRemoved = props.getNumWithVersionsRemoved();
			log.info(msg("CONTINUING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected + ", numDeleted=" + numDeleted + ", numWithVersionsRemoved=" + numWithVersionsRemoved));
		}

		ReduceState reduceState = props.getReduceState();
		if (reduceState != ReduceState.STEP_1_PRUNE_FILES) {
			log.warn(msgR("VR POINT: UNEXPECTED!!! ReduceState is not STEP_1, setting to STEP_1 - reduceState=" + reduceState));
			props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
		}
		byte keepBlockState = props.getKeepBlockState();
		// The replayed point is authoritative; local state is overwritten to match it.
		if (keepBlockState != point.getKeepBlockState()) {
			log.warn(msgR("VR POINT: UNEXPECTED!!! keepBlockState DOES NOT MATCH! keepBlockState=" + keepBlockState + ", poing=" + point));
			props.setKeepBlockState(point.getKeepBlockState()).store();
		}

		// Execute reduce
		Date executeDate = getExecuteDateFromTimestampInHours(point.getExecuteTimestampInHours());
		execute(executeDate);
	}

	public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException, ClearTxLogException {
		log.info(msgR("Applying VR COMPLETED - " + completed));

		// Save the remote transaction to make sure that corresponding reduce points follow up with this tx
		this.remoteTransaction = completed;

		BackupArchiveProperties props = manifestManager.getProperties();

		// Move to stage 2 of reduction
		props.setReduceState(ReduceState.STEP_2_PRUNE_BLOCKS);
		// The completed transaction's keep state wins, so STEP_2 removes the same blocks on both
		// sides.
		props.setKeepBlockState(completed.getKeepBlockState());
		props.store();

		// Execute reduce
		Date executeDate = getExecuteDateFromTimestampInHours(completed.getExecuteTimestampInHours());
		execute(executeDate);
	}

	private boolean notReady(BackupArchiveProperties props) {
		if (!isBackupTarget) {
			BackupServerProperties sp = (BackupServerProperties) props;
			if (sp.isMaintenanceRequired()) {
				// Set backup not ready so we don't do anything during maint that would make it inconsistent
				resource.backupNotReady();
				return true;
			}
		}
		return false;
	}

	private void ready() {
		if (!isBackupTarget) {
			try {
				// Send backup ready if we are good to go
				BackupServerProperties props = manifestManager.getServerProperties();
				if (!props.isMaintenanceRequired()) {
					resource.backupReady();
				}
			} catch (IOException e) {
				log.warn(msg("Exception sending backup ready while maintaining manifest! - " + e));
			}
		}
	}

	private boolean execute(Date executeDate) throws ClearTxLogException {

		Stopwatch st = new Stopwatch();
		boolean completed = false;
		boolean bmfCacheCleared = false;

		ManifestManager mgr = manifestManager;
		Manifest manifest = mgr.openManifest();
		if (manifest != null) {
			try {
				try {
					setExecuteDate(executeDate);
					log.info(msg("START EXECUTING executeDate=" + executeDate));

					notReady(mgr.getProperties());

					init(manifest, mgr.getProperties());
					// Without reduce, only the second processFiles call below runs its loop; the
					// first returns at once.
					bmfCacheCleared = verifyBlockManifest(manifest, mgr.getProperties());
					// REDUCE STEP 1: Prune un-needed files and versions.  Also verifies file histories.
					processFiles(manifest, mgr.getProperties(), true);
					// REDUCE STEP 2: Mark un-needed blocks for removal
					removeReductionBlocks(manifest, mgr.getProperties());
					// REDUCE STEP 3: Compact FMF
					compactFiles(manifest, mgr.getProperties());
					// REDUCE STEP 4: Compact out blocks - compactStats can be restored upon resume.
					compactBlockArchive(manifest, mgr.getProperties());
					// REDUCE STEP 5 - Process files again to check files after compaction OR do regular maintenance
					processFiles(manifest, mgr.getProperties(), false);
				} catch (ControlException e) {
					log.info(msg("INTERRUPTED"));
				} catch (ClearTxLogException e) {
					// Propagate this to the caller since we were unable to proceed
					throw e;
				} catch (Throwable e) {
					log.warn(msg("Exception maintaining manifest! - " + e), e);
				}
				// ALWAYS call finished run so running is set to false
				long duration = st.stop();
				completed = finishedRun(manifest, duration);

				// Report whether the backup is ready.
				ready();
			} finally {
				manifestManager.closeManifest(manifest);
				manifestManager.closeFilesIfUnused();
			}

			String entityMsg = isBackupTarget ? ", bmfCacheCleared=" + bmfCacheCleared : "";
			log.info(msg("DONE EXECUTING - completed=" + completed + ", time(ms)=" + st.getElapsed() + entityMsg));
			// The cleared BMF cache means some files may refer to blocks no longer listed, so
			// another maintenance pass is requested to re-verify them.
			if (isBackupTarget && bmfCacheCleared) {
				// So that we will run maint job again and this time re-verify all the files that use
				// now missing blocks.
				resource.validationNeeded();
			}
		} else {
			log.info(msg("Failed to open the Manifest...skipping"));
		}
		return completed;
	}

	public boolean runJob() {
		log.info(msg("ENTER RUN JOB"));

		boolean completed = false;
		ManifestManager mgr = manifestManager;
		try {
			BackupArchiveProperties props = mgr.getProperties();
			// If we are already mid-run, restore the resume point and run stats from the properties.
			startEntryNum = props.getStartEntryNum();
			// A resume point above 0 means a pass was interrupted, so the counters persisted by
			// finishedFiles are restored.
			if (startEntryNum > 0) {
				this.numNotSelected = props.getNumNotSelected();
				this.numDeleted = props.getNumDeleted();
				this.numWithVersionsRemoved = props.getNumWithVersionsRemoved();
				this.numBadFiles = props.getNumBadFiles();
				this.numBlocksFailedVerify = props.getNumBlocksFailedVerify();
				log.info(msg("RESUMING - startEntryNum=" + startEntryNum + ", numNotSelected=" + numNotSelected + ", numDeleted=" + numDeleted + ", numWithVersionsRemoved=" + numWithVersionsRemoved + ", numBadFiles=" + numBadFiles + ", numBlocksFailedVerify=" + numBlocksFailedVerify));
			}
			completed = execute(new Date());
		} catch (Throwable e) {
			DebugException d = new DebugException("Exception running Maint Job " + e, e);
			log.warn(d.getMessage(), d);
		}
		log.info(msg("EXIT RUN JOB - completed=" + completed));
		return completed;
	}

	// Make sure reduce state is correct on the stats so that the UI will get notified if it has to decide
	// what to do about running in background.
	private void setStats(boolean running) throws IOException {
		BackupArchiveProperties props = manifestManager.getProperties();
		ReduceState reduceState = props.getReduceState();
		setStats(running, reduceState);
	}

	private void setStats(boolean running, ReduceState reduceState) {
		stats.setRunning(running);
		// The changed flag is raised only for this one publish and then cleared, so listeners see
		// the transition once.
		boolean stateChanged = stats.getReduceState() != reduceState;
		stats.setReduceStateChanged(stateChanged);
		stats.setReduceState(reduceState);
		setStats();
		stats.setReduceStateChanged(false);
	}

	// Center all the periodic stats setting so that it's easier to throttle back the pings on slower machines
	public void setStatsPeriodically() {
		long now = System.currentTimeMillis();
		// Local stats are published at most every 1000 ms. The remote flag is set at most every
		// 4990 ms, so about one publish in five is sent remotely.
		if (now > statsNextTime) {
			boolean sendRemote = false;
			if (now > statsNextRemoteTime) {
				statsNextRemoteTime = now + REMOTE_STATS_SET_INTERVAL;
				sendRemote = true;
			}
			stats.setSendRemote(sendRemote);
			statsNextTime = now + STATS_SET_INTERVAL;
			resource.setArchiveMaintenanceStats(stats);
		}
	}

	public void setStats() {
		stats.setSendRemote(true);
		resource.setArchiveMaintenanceStats(stats);
	}

	private boolean verifyBlockManifest(Manifest manifest, BackupArchiveProperties props) throws IOException {
		boolean cleared = false;
		// Verify BMF
		if (verifyBlocks) {
			boolean ok = true;
			if (reduceEnabled) {
				// If reduce is enabled, only verify the BMF while we are still in STEP_1.
				ok = props.getReduceState() == ReduceState.STEP_1_PRUNE_FILES;
				setStats(true);
			}
			// The BMF is verified only at the start of a pass. A run resumed from startEntryNum >
			// 0 does not repeat it.
			if (ok && startEntryNum == 0) {
				long numRecords = manifest.getBlockManifest().getNumRecords();
				boolean required = !isBackupTarget && ((BackupServerProperties) props).isMaintenanceRequired();
				log.info(msg("Running BMF verify. numRecords=" + numRecords + ", required=" + required));
				ArchiveMaintenanceStats.StepStats verifyStats = stats.verify();
				stats.setVerifyingBlockManifest(true);
				verifyStats.start();
				verifyStats.setTotal(numRecords);
				setStats();
				long numBlocksRemoved = manifest.getBlockManifest().verify(required, verifyBlocksControl);
				// On the target, removed blocks invalidate the BMF cache. The cache and the stored
				// record number are reset together so they stay consistent.
				if (numBlocksRemoved > 0 && isBackupTarget) {
					log.warn(msg("Blocks were removed during BMF verify, clearing BMF cache!"));
					manifest.getBlockManifest().clear();
					// Reset the BMF record number since the cache was cleared.
					((BackupClientProperties) props).setBmfRecordNumber(0L).store();
					cleared = true;
				}
			}
		}
		return cleared;
	}

	private void processFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws Exception {

		boolean retryForRepair = false;
		boolean repaired = false;
		// At most one repair-and-retry. repaired becomes true once repairFileManifest runs, so a
		// second CorruptFileManifestException ends the loop instead of retrying.
		do {
			retryForRepair = false;

			// Verify reduce state
			if (reduceEnabled) {
				if (reduce) {
					if (props.getReduceState() != ReduceState.STEP_1_PRUNE_FILES) {
						return;
					}
				} else {
					if (props.getReduceState() != ReduceState.STEP_5_VERIFY_FILES) {
						return;
					}
				}
			} else if (reduce) {
				return;
			}

			Stopwatch st = new Stopwatch();
			completedFiles = false;
			int numProcessed = 0;
			try {
				FileManifest fmf = manifest.getFileManifest();
				boolean fmfRepairNeeded = props.isFmfRepairNeeded();
				// Always repair if this flag is set.  Repairing clears the tx log.
				if (fmfRepairNeeded) {
					repaired = true;
					repairFileManifest(manifest, props, "PROCESS FILES");
					// Reset our resume point and reduce stats since we are starting all over again.
					props.setStartEntryNum(0);
					props.store();
					startEntryNum = 0;
				}
				if (startEntryNum == 0) {
					log.info(msg("Resetting the process files stats."));
					props.setNumNotSelected(0);
					props.setNumDeleted(0);
					props.setNumWithVersionsRemoved(0);
					// Bad files/blocks are reset only when we complete
					props.store();
				}
				int numEntries = fmf.getNumEntries();
				ArchiveMaintenanceStats.StepStats stepStats = reduce ? stats.step1() : stats.step5();
				stepStats.start();
				stepStats.setTotal(numEntries);
				stepStats.setStart(startEntryNum);
				setStats(true);

				// On the target a point bounds the work; otherwise progress is measured against
				// all entries.
				int outOf = numToProcess > 0 ? numToProcess : numEntries;
				log.info(msg("Start processing files. reduce=" + reduce + ", outOf=" + outOf + ", numEntries=" + numEntries + ", startEntryNum=" + startEntryNum));
				int entryIndex = -1;
				IOIterator<FileManifestEntry> iter = fmf.fileManifestEntryIterator(true);
				while (iter.hasNext()) {
					FileManifestEntry entry = iter.next();
					entryIndex++;
					// Check if job has been interrupted
					control.check();
					// Weed out those at the very beginning of the file manifest if we are continuing
					if (entryIndex < startEntryNum) {
						continue;
					} else if (entryIndex == startEntryNum && startEntryNum > 0) {
						log.info(msgShort("Found resume point at entryIndex=" + entryIndex));
					}
					boolean ok = true;
					// Removed entries still advance entryIndex and numInPoint. Reduction points
					// count raw FMF entries, so source and target must count the same way for
					// startEntryNum and numToProcess to line up.
					if (!entry.isRemoved()) {
						ok = processFile(manifest, entry, reduce);
					} else if (log.isTraceEnabled()) {
						log.trace(msgShort("FMF Entry is removed. " + entry));
					}
					// On the target a failed file clears the tx log to trigger cache replacement;
					// on the source it is counted.
					if (!ok) {
						if (isBackupTarget) {
							String msg = msgShort("File verification FAILED!, clearing TX log to trigger cache replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						} else {
							numBadFiles++;
						}
					}
					numInPoint++;
					lastFileId = entry.getFileId();
					numProcessed++;
					// Progress is logged every 10000 processed entries.
					if (numProcessed % 10000 == 0) {
						String details = isBackupTarget ? "" : ", numBadFiles=" + numBadFiles + (numBlocksFailedVerify > 0 ? ", numBlocksFailedVerify=" + numBlocksFailedVerify : "");
						log.info(msg("IN-PROGRESS  " + numProcessed + "/" + outOf + ", entryIndex=" + entryIndex + details));
					}

					boolean proceed = trackProgress(manifest, props, reduce, stepStats);
					if (!proceed) {
						break;
					}
				}
				// Make sure that the FMF was not corrupted during our run.
				fmf.checkOpen();
				// With a resume point past the end, nothing is processed and entryIndex stays low,
				// so the entry count is recomputed before the completion test.
				if (numProcessed == 0) {
					// Nothing was processed, so recount the entries.  We base completion off of this number below!
					numEntries = fmf.calcNumEntries();
				}
				// Complete only if the iterator is exhausted and every entry was seen. For
				// example, with 5 entries the last entryIndex is 4, and 4 + 1 >= 5. A target that
				// stops at the end of a point leaves hasNext true, so it does not complete.
				completedFiles = !iter.hasNext() && entryIndex + 1 >= numEntries;
			} catch (FileManifest.CorruptFileManifestException e) {
				log.warn(msg("CorruptFileManifestException! Indicating FMF repair needed... " + e));
				props.setFmfRepairNeeded(true).store();
				retryForRepair = true;
			} finally {
				finishedFiles(manifest, props, reduce);
				log.info(msg("DONE processing files. completedFiles=" + completedFiles + ", time(ms)=" + st.stop() + ", numProcessed=" + numProcessed));
			}
		} // Only try to repair once, if this fails again there is a major issue!
		while (retryForRepair && !repaired);
	}

	private boolean trackProgress(Manifest manifest, BackupArchiveProperties props, boolean reduce, ArchiveMaintenanceStats.StepStats stepStats) throws ClearTxLogException, IOException {
		// On the target, stop at the end of the point we were given.  On the source, checkpoint every 15 minutes.
		if (reduceEnabled && reduce) {
			stepStats.adjustNumCompleted(1);
			setStatsPeriodically();
			// If we are on the target and we are running until the end of the specified point only, break the loop after we've
			// processed this one since we are done.
			if (isBackupTarget) {
				// On the target, a point ends after exactly numToProcess entries. The last FileId
				// must equal the one the source recorded. A mismatch means the two manifests
				// diverged, and the tx log is cleared so the cache gets replaced.
				if (numToProcess == numInPoint) {
					log.info(msgR("Reached number to process, breaking...numToProcess=" + numToProcess));
					if (confirmLastFileId != null) {
						boolean match = confirmLastFileId.equals(lastFileId);
						if (!match) {
							String msg = msgR("Last FileId match FAILED!, clearing TX log to trigger cache replacement!");
							log.warn(msg);
							throw new ClearTxLogException(msg);
						}
					}
					return false;
				}
			} else {
				long now = System.currentTimeMillis();
				// On the source, a point is committed once more than REDUCE_TX_INTERVAL (15 * 60 *
				// 1000 = 900000 ms) has passed since the last one. Any remainder is committed by
				// finishedFiles.
				boolean commit = (now - lastReduceTxTimestamp) > REDUCE_TX_INTERVAL;
				if (commit) {
					commitReductionPoint(manifest, props);
					lastReduceTxTimestamp = now;
				}
			}
		}
		return true;
	}

	private void repairFileManifest(Manifest manifest, BackupArchiveProperties props, String msg) throws IOException {
		log.info(msg("FMF repair is needed. Clearing Tx and resetting resume point. " + msg));
		manifest.getTxLog().clear();
		if (!isBackupTarget) {
			// Flag that the manifest needs to be replaced
			((BackupServerProperties) props).setReplaceManifest(true);
		}
		manifest.getFileManifest().repair(control);
		props.setFmfRepairNeeded(false).store();
	}

	private void commitReductionPoint(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (numInPoint > 0) {
			// If we are on the source, commit (send it) and store the point / run properties. If we are on the
			// target we assume the transaction has been replayed already, we just need to store the point /
			// run properties.
			if (!isBackupTarget) {
				// The point records the start index from before this batch plus the batch size.
				// For example, startEntryNum=0 and numInPoint=500 commit (0, 500), and the next
				// point starts at 500. The target replays it by processing exactly 500 entries
				// from index 0.
				IVersionReductionTransaction tx = new VersionReductionPoint(System.currentTimeMillis(), lastFileId, startEntryNum, numInPoint, keepBlockState, getExecuteTimestampInHours());
				log.info(msgR("Committing VR POINT " + tx));
				manifest.getTxLog().commitTransaction(tx);
			} else {
				if (!(remoteTransaction instanceof VersionReductionPoint)) {
					throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionPoint - remoteTransaction=" + remoteTransaction));
				}
			}

			// Commit everything
			startEntryNum += numInPoint;
			numInPoint = 0;
			props.setStartEntryNum(startEntryNum).store();
		} else {
			log.debug(msgR("No entries to commit"));
		}
	}

	private void finishedFiles(Manifest manifest, BackupArchiveProperties props, boolean reduce) throws IOException {
		if (reduceEnabled && reduce) {
			commitReductionPoint(manifest, props);
		}
		// Only the source advances the reduce state here. The target moves on when it replays
		// COMPLETED.
		if (completedFiles) {
			if (!isBackupTarget) {
				((BackupServerProperties) props).setVerifyRestore(false);
			}
			props.setVerifySourceLength(false);
			props.setStartEntryNum(0);
			this.startEntryNum = 0;
			if (reduceEnabled && !isBackupTarget) {
				if (reduce) {
					props.setReduceState(BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS);
				} else {
					props.setReduceState(BackupArchiveProperties.ReduceState.OFF);
				}
			}
			if (verifyBlocksProcedure != null) {
				verifyBlocksProcedure.reset();
			}
		} else {
			// Commit partial points during reduce
			props.setStartEntryNum(startEntryNum + numInPoint);
		}
		props.setNumNotSelected(numNotSelected);
		props.setNumDeleted(numDeleted);
		props.setNumWithVersionsRemoved(numWithVersionsRemoved);
		props.setNumBadFiles(numBadFiles);
		props.setNumBlocksFailedVerify(numBlocksFailedVerify);
		props.store();
	}

	private void removeReductionBlocks(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_2_PRUNE_BLOCKS) {
			setStats(true);
			// STEP_2 needs the keep marks from a complete STEP_1. If the FMF must be repaired,
			// file pruning is redone first.
			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			if (fmfRepairNeeded) {
				log.warn(msgR("FMF repair needed during STEP_2_PRUNE_BLOCKS.  Skip and revert back to STEP_1_PRUNE_FILES!"));
				props.setReduceState(ReduceState.STEP_1_PRUNE_FILES).store();
				return;
			}

			IBlockManifest blockManifest = manifest.getBlockManifest();
			long numRecords = blockManifest.getNumRecords();
			ArchiveMaintenanceStats.StepStats step2 = stats.step2();
			step2.start();
			step2.setTotal(numRecords);
			setStats();

			// Uses the keep state marked on blocks during STEP_1 of this reduction.
			long numRemoved = blockManifest.removeReductionBlocks(keepBlockState, step2Control);
			long ts = System.currentTimeMillis();
			log.info(msgR("Marked blocks removed - numRemoved=" + numRemoved));

			// The source commits COMPLETED for the target to replay. The target only gets here
			// from applyReductionCompletedTx.
			if (!isBackupTarget) {
				IVersionReductionTransaction tx = new VersionReductionCompleted(ts, keepBlockState, getExecuteTimestampInHours());
				log.info(msgR("Committing VR COMPLETED " + tx));
				manifest.getTxLog().commitTransaction(tx);
			} else {
				if (!(remoteTransaction instanceof VersionReductionCompleted)) {
					throw new DebugRuntimeException(msgR("INVALID REMOTE TRANSACTION! Expecting VersionReductionCompleted - remoteTransaction=" + remoteTransaction));
				}
			}

			props.setReduceState(ReduceState.STEP_3_COMPACT_FILES).store();
		}
	}

	private void compactFiles(Manifest manifest, BackupArchiveProperties props) throws IOException {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_3_COMPACT_FILES) {
			setStats(true);
			// Compact the FMF, retrying after a repair if it turns out to be corrupt.
			boolean compact = true;
			int attempt = 0;
			// Retries after every repair; there is no limit on attempts, which are only logged.
			while (compact) {
				compact = false;
				attempt++;
				FileManifest.CompactFileManifestNowRule rule = new FileManifest.CompactFileManifestNowRule();
				log.info(msg("Compacting FMF... attempt=" + attempt + ", " + rule));
				FileManifest fmf = manifest.getFileManifest();
				int numEntries = fmf.getNumEntries();
				ArchiveMaintenanceStats.StepStats step3 = stats.step3();
				step3.start();
				step3.setTotal(numEntries);
				setStats();
				try {
					fmf.compact(rule, step3Control);
				} catch (FileManifest.CorruptFileManifestException e) {
					repairFileManifest(manifest, props, "COMPACT FILES");
					compact = true;
				}
			}
			props.setReduceState(ReduceState.STEP_4_COMPACT_BLOCKS);
			if (!isBackupTarget) {
				((BackupServerProperties) props).clearRunningCompactStats();
			}
			props.store();
			// After FMF compaction the source may be ready again, so readiness is re-reported.
			ready();
		}
	}

	private void compactBlockArchive(Manifest manifest, BackupArchiveProperties props) throws Exception {
		if (reduceEnabled && props.getReduceState() == ReduceState.STEP_4_COMPACT_BLOCKS) {
			setStats(true);
			long numBlocksFailedChecksum = 0L;
			if (!isBackupTarget) {
				Stopwatch st = new Stopwatch();
				IBlockArchive blockArchive = manifest.getBlockArchive();
				BackupServerProperties sp = (BackupServerProperties) props;
				CompactStats compactStats = sp.getRunningCompactStats();
				boolean resume;
				// Zero blocks and zero bytes mean no compaction is saved, so totals are captured
				// fresh. Otherwise the stored stats resume a previous run.
				if (compactStats.getNumBlocks() == 0 && compactStats.getTotalBytes() == 0) {
					resume = false;
					compactStats.setNumBlocks(blockArchive.getNumRecords());
					compactStats.setTotalBytes(blockArchive.getBlockDataFileSize());
				} else {
					resume = true;
					// Even when we are resuming we need to reset this so we get a % build
					// or stat breakdown.
					compactStats.resetNumBlocksToCompact();
				}
				log.info(msgR("compactBlockArchive(). starting.  resume=" + resume + ", compactStats=" + compactStats));
				try {
					ArchiveMaintenanceStats.StepStats step4 = stats.step4();
					// Server only - LegacyMultiBlockArchive only exists on server
					if (blockArchive instanceof LegacyMultiBlockArchive) {
						log.info(msgR("LegacyMultiBlockArchive. migrate.."));
						LegacyMultiBlockArchive legacy = (LegacyMultiBlockArchive) blockArchive;
						long numLegacyRecords = legacy.getNumLegacyRecords();
						// Legacy records are migrated first. The counters are then reset so the
						// regular compact below reports its own progress.
						if (numLegacyRecords > 0) {

							// Make sure there is enough space to migrate the legacy archive; if not, report out of space and stop.
							boolean hasRoom = hasRoom(legacy);
							if (!hasRoom) {
								throw new ArchiveMaintenanceQueue.ArchiveMaintStopped();
							}

							step4.start();
							step4.setTotal(compactStats.getNumBlocks());
							step4.setStart(compactStats.getNumBlocksCompleted());
							setStats();

							legacy.migrateVersion1(compactStats, step4Control);
							// Reset so we still report progress during regular compact below
							compactStats.resetNumBlocksToCompact();
							compactStats.resetNumBlocksCompleted();
						}
					}
					BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(scrapPercentAllowed);
					compactStats.setScrapPercentAllowed(scrapPercentAllowed);
					log.info(msgR("Compacting BA... " + rule));
					rule.setChecksumBlocks(checksumBlocks);
					long numRecords = blockArchive.getNumRecords();
					step4.start();
					step4.setTotal(numRecords);
					setStats();
					blockArchive.compact(rule, blockValidator, compactStats, step4Control);
					// We need to store these stats here and keep it current.
					sp.setRunningCompactStats(compactStats).store();
					compactStats.setLastCompactTimestamp();
					stats.setCompactStats(compactStats);
					numBlocksFailedChecksum = compactStats.getNumBlocksFailedChecksum();
					log.info(msgR("DONE Compacting BA - time(ms)=" + st.stop() + ", " + compactStats));
				} catch (ControlException e) {
					// Progress is saved before rethrowing so the next run resumes. execute logs
					// the exception as an interruption.
					log.info(msgR("Compacting BA interrupted, storing running compactStats=" + compactStats));
					sp.setRunningCompactStats(compactStats).store();
					throw e;
				}
			}
			log.info(msgR("Resetting BMF"));
			// Runs on source and target alike, including when the source skipped compaction.
			manifest.getBlockManifest().reset();
			boolean fmfRepairNeeded = props.isFmfRepairNeeded();
			// If no blocks failed checksum and we don't need to repair the FMF, complete reduction now!
			if (numBlocksFailedChecksum <= 0 && !fmfRepairNeeded) {
				props.setReduceState(ReduceState.OFF).store();
			} else {
				log.info(msgR("Blocks failed checksum during compact OR FMF repair needed, go to STEP_5 (verify files)! numBlocksFailedChecksum=" + numBlocksFailedChecksum + ", fmfRepairNeeded=" + fmfRepairNeeded));
				// Go on to verify files.
				props.setReduceState(ReduceState.STEP_5_VERIFY_FILES).store();
			}
		}
	}

	private boolean hasRoom(final LegacyMultiBlockArchive legacy) {
		boolean hasRoom = true;
		long freeSpace = resource.getEstimatedFreeSpace();
		long maxDataFileSize = legacy.getMaxBlockDataFileSize();
		// A negative free space is treated as unknown and allowed. The check applies only when
		// free space is below the maximum data file size.
		if (freeSpace > -1 && freeSpace < maxDataFileSize) {
			long legacySize = legacy.getLegacyBlockDataFileSizeOnly();
			if (freeSpace > legacySize) {
				log.info(msgR("Free space is greater than legacy block data file size - legacySize=" + legacySize + ", freeSpace=" + freeSpace));
			} else if (freeSpace > 1021313024L) {
				log.info(msgR("Using the smaller max block data file size - freeSpace=" + freeSpace));
				legacy.setMaxBlockDataFileSize(1021313024L);
			} else {
				log.warn(msgR("Insufficient space to compact legacy BDF!!! freeSpace=" + freeSpace));
				hasRoom = false;
				OutOfSpaceStats oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.INSUFFICIENT_COMPACT_SPACE);
				resource.setOutOfSpace(oos);
			}
		}
		return hasRoom;
	}

	private boolean finishedRun(Manifest manifest, long duration) {
		boolean completed = false;
		ReduceState reduceState = ReduceState.OFF;
		try {
			BackupArchiveProperties props = manifestManager.getProperties();
			if (reduceEnabled) {
				reduceState = props.getReduceState();
				// With reduce on, a run completes only when the reduction reaches OFF. Otherwise
				// it completes when the file pass completed.
				completed = reduceState == BackupArchiveProperties.ReduceState.OFF;
			} else {
				completed = completedFiles;
			}

			if (completed) {
				// If we are a server, report any corruption
				if (!isBackupTarget) {
					BackupServerProperties sp = (BackupServerProperties) props;
					CompactStats compactStats = sp.getRunningCompactStats();
					int numBadFiles = props.getNumBadFiles();
					long numBlocksFailedVerify = props.getNumBlocksFailedVerify();
					long numBlocksFailedChecksum = compactStats != null ? compactStats.getNumBlocksFailedChecksum() : 0;
					if (numBadFiles > 0 || numBlocksFailedVerify > 0 || numBlocksFailedChecksum > 0) {
						boolean corruptionEmailSent = props.isCorruptionEmailSent();
						// Don't send again if we've already sent a corruption email
						if (!corruptionEmailSent) {
							props.setCorruptionEmailSent(true).store();
							long tz = System.currentTimeMillis();
							long numBadBlocks = numBlocksFailedVerify + numBlocksFailedChecksum;
							manifest.getTxLog().commitTransaction(new CorruptionDetected(tz, numBadFiles, numBadBlocks));
							resource.corruptionDetected(tz, numBadFiles, numBadBlocks);
						} else {
							log.info(msgR("Corruption detected email already sent. "));
						}
						DebugException e = new DebugException(msg("CORRUPTION DETECTED! numBadFiles=" + numBadFiles + ", numBlocksFailedVerify=" + numBlocksFailedVerify + ", numBlocksFailedChecksum=" + numBlocksFailedChecksum));
						log.warn(e.getMessage(), e);
					}
					// The source leaves the maintenance-required state only on completion. Until
					// then notReady keeps the backup not ready.
					sp.setMaintenanceRequired(false);
					sp.clearRunningCompactStats().store();
				}
				long now = System.currentTimeMillis();
				log.info(msg("Completed - setting last maintenance ts to now=" + new Date(now)));
				props.setLastMaintenanceTimestamp(now);
				// Indicate whether or not the stats was reduction or we are just doing verify only
				if (reduceEnabled) {
					this.stats.setReductionCompleted(true);
				}
				if (verifyBlocks) {
					// If we are the target, turn off verifyBlocks.
					props.setLastVerifyBlocksTimestamp(now);
					// On the target, block verification is one-shot until the next VR STARTED
					// enables it again.
					if (isBackupTarget) {
						((BackupClientProperties) props).setVerifyBlocks(false);
					}
				}
				// Reset the user requested flag
				props.setUserRequested(false);
				// Reset numBadFiles and numBlocksFailedVerify
				props.setNumBadFiles(0);
				props.setNumBlocksFailedVerify(0L);
				stats.setMaintenanceProperty(props.getMaintenanceProps());
			}
			// If reduction is enabled, set run duration with current caller's duration
			long totalDuration = props.getRunDuration() + duration;
			if (reduceEnabled) {
				props.setRunDuration(totalDuration);
			}
			this.stats.setDuration(totalDuration);
			props.store();
			resource.getManifestManager().initStats();
		} catch (Throwable e) {
			DebugException d = new DebugException(msg("Exception finishing run! " + e), e);
			log.warn(d.getMessage(), d);
		}
		// Outside the try so the running flag is cleared even if finishing failed. Without reduce,
		// the state reported is OFF.
		setStats(false, reduceState);
		return completed;
	}

	private boolean processFile(Manifest manifest, FileManifestEntry entry, boolean reduce) throws Exception {

		FileVerifier fileVerifier = new FileVerifier(msgShort(""), isBackupTarget, resource, manifest, entry, entryBuffer, verifyBlocksProcedure, verifySourceLength, verifyRestore, restoreTool, commitBadFiles, control);
		FileVerifier.VerifyFileHistoryResult fhResult = fileVerifier.verifyFileHistory();
		// A truncated history fails the file. On the target the caller then clears the tx log; on
		// the source it counts as bad.
		if (fhResult.isTruncated()) {
			return false;
		} else if (fhResult.isVersionsRemoved()) {
			numBadFiles++;
		}

		// Find out if we should remove this file / some versions for it.
		FileHistory fileHistory = fhResult.getFileHistory();
		boolean selected = isSelected(manifest, entry);

		// When reducing, delete:
		// (1) Files no longer selected.
		// (2) Deleted files that have been deleted longer than specified by the policy.
		// (3) Versions the policy says to remove.
		// and mark the blocks still needed as keep.  Otherwise just verify the blocks of selected files.
		if (reduceEnabled && reduce) {
			boolean ok = reduceAndVerifyBlocks(manifest, fileVerifier, entry, fileHistory, selected);
			if (!ok) {
				return false;
			}
		} else if (selected) {
			FileVerifier.VerifyBlocksResult blocksResult = fileVerifier.verifyBlocks(fileHistory);
			numBlocksFailedVerify += blocksResult.getNumBadBlocks();
			if (blocksResult.isTruncated()) {
				return false;
			} else if (blocksResult.isVersionsRemoved()) {
				numBadFiles++;
			}
		}
		return true;
	}

	// Only called when reduceEnabled && reduce 
	private boolean reduceAndVerifyBlocks(Manifest manifest, FileVerifier fileVerifier, FileManifestEntry entry, FileHistory fileHistory, boolean selected) throws Exception {
		try {
			boolean removed = reduce(manifest, entry, fileHistory, selected);
			// A removed file needs no block check, and its blocks are not marked keep, so STEP_2
			// can drop them.
			if (removed) {
				return true;
			}

			// Verify the blocks of the remaining versions.
			FileVerifier.VerifyBlocksResult result = fileVerifier.verifyBlocks(fileHistory);
			numBlocksFailedVerify += result.getNumBadBlocks();
			if (result.isTruncated()) {
				return false;
			} else if (result.isVersionsRemoved()) {
				numBadFiles++;
			}

			// Collect the blocks to mark as keep
			TLongHashSet blockNumbers = result.getDistinctBlocks();
			TLongHashSet metadataBlockNumbers = fileHistory.getMetadataBlockNumbers();
			// Metadata blocks are checked through the same procedure, and only the good ones are
			// kept. An exception from a block callback is rethrown to stop this file.
			if (verifyBlocksProcedure != null) {
				// Check the metadata blocks and keep only the good ones.
				verifyBlocksProcedure.resetMyBlocks(false, -1);
				metadataBlockNumbers.forEach(verifyBlocksProcedure);
				// If we saw an exception, don't continue processing the file
				Exception e = verifyBlocksProcedure.getException();
				if (e != null) {
					throw e;
				}
				TLongObjectHashMap<byte[]> myGoodBlocks = verifyBlocksProcedure.getMyGoodBlocks();
				blockNumbers.addAll(myGoodBlocks.keys());
			} else {
				// Without verification keep all metadata blocks
				blockNumbers.addAll(metadataBlockNumbers.toArray());
			}
			if (blockNumbers.size() > 0) {
				long[] numbers = blockNumbers.toArray();
				// Marked once per distinct block, since the set removes duplicates, in ascending
				// block number order.
				Arrays.sort(numbers);
				IBlockManifest bmf = manifest.getBlockManifest();
				for (int i = 0; i < numbers.length; i++) {
					long blockNumber = numbers[i];
					bmf.markAsKeep(blockNumber, keepBlockState);
				}
			}
		} catch (FileManifest.FileManifestEntryRemovedException e) {
			// The entry was removed while we were working on it. Just bail.
			log.warn(msgRShort("Bad FMF entry was removed while reducing, already truncated - " + entry));
		}
		return true;
	}

	// Returns true if removed
	private boolean reduce(Manifest manifest, FileManifestEntry entry, FileHistory fileHistory, boolean selected) throws Exception {

		SecureFileVersion sfv = entry.getSecureFileVersion();
		FileId fileId = sfv.getFileId();

		// (1)
		if (!selected) {
			if (log.isTraceEnabled()) {
				log.trace(msgRShort("Removing file that is no longer selected. fileId=" + fileId));
			}
			long timestamp = System.currentTimeMillis();
			// Counts toward numNotSelected; the file's blocks are not marked keep.
			manifest.removeBackupFile(fileId, timestamp, false);
			numNotSelected++;
			return true;
		}

		// (2)
		if (retentionPolicy != null && sfv.getVersion().isDeleted()) {
			boolean remove = retentionPolicy.shouldRemovedDeletedFile(sfv);
			if (remove) {
				if (log.isTraceEnabled()) {
					log.trace(msgRShort("Removing file that has been deleted longer than policy. fileId=" + fileId));
				}
				long timestamp = System.currentTimeMillis();
				// A deleted file past the policy's limit is removed whole, and its blocks are not
				// marked keep.
				manifest.removeBackupFile(fileId, timestamp, false);
				numDeleted++;
				return true;
			}
		}

		// (3)
		if (retentionPolicy != null) {
			SecureBackupFile backupFile = sfv.getBackupFile();
			// Skip the policy when it hasn't changed since the last maintenance and the file's last version
			// is older than the beginning of the previous year.
			boolean applyPolicy = true;
			// The policy is skipped only when it has not changed since the last completed
			// maintenance and the file's newest version predates the beginning of the previous
			// year. retentionPolicyLastMod stays 0 unless the policy is
			// LimitVersionOverTimeRetentionPolicy, so other policies always apply.
			if (retentionPolicyLastMod > 0 && retentionPolicyLastMod < this.lastMaintenanceTimestamp) {
				VersionData last = fileHistory.getLastVersionData();
				if (last != null && last.getTimestamp() < retentionPolicyBeginningOfPrevYear) {
					applyPolicy = false;
				}
			}
			if (applyPolicy) {
				Collection<VersionData> versionsToRemove = retentionPolicy.getVersionsToRemove(fileHistory);
				if (versionsToRemove.size() > 0) {
					if (log.isTraceEnabled()) {
						log.trace(msgRShort("Removing versions that are beyond policy. fileId=" + fileId + ", #versionsToRemove=" + versionsToRemove.size()));
					}
					manifest.removeVersions(backupFile, fileHistory, versionsToRemove, false, false);
					numWithVersionsRemoved++;
				}
			}
		}

		return false;
	}

	private boolean isSelected(Manifest manifest, FileManifestEntry entry) throws IOException {

		SecurePathSet[] sets = pathSets;
		FileManifest fileManifest = manifest.getFileManifest();
		SecureBackupFile backupFile = entry.getSecureFileVersion().getBackupFile();
		try {
			String secureComparePath = fileManifest.getSecureComparePath(backupFile, securePathCache, debuggingFileIds);
			// Do not remove non-reduce-able files if we don't have identified sets for maint to compare to
			if (sets == null) {
				return true;
			}
			// If we are selected or a parent is selected, we are OK
			boolean selected = isSelected(sets, secureComparePath, backupFile.isDirectory());
			if (!selected && log.isTraceEnabled()) {
				log.trace(msgRShort("Not selected. secureComparePath=" + secureComparePath + ", " + entry));
			}
			return selected;
		} catch (FileManifest.MissingParentException e) {
			// A resource file whose parent is missing is truncated.
			FileId missingFileId = e.getFileId();
			// A resource file whose direct parent is missing is truncated and reported as not
			// selected, so reduce also removes it.
			if (backupFile.isResourceFile() && missingFileId.equals(backupFile.getParentFileId())) {
				log.warn(msgShort("Truncating resource file that is missing a parent! " + backupFile));
				manifest.truncateBackupFile(backupFile.getFileId(), true);
				return false;
			} else if (!missingParentIds.contains(missingFileId)) {
				FileId childFileId = e.getChildFileId();
				log.warn(msgShort("MISSING PARENT! Adding TX! missingFileId=" + missingFileId + ", childFileId=" + childFileId + ", " + entry));
				manifest.getTxLog().commitTransaction(new MissingParent(System.currentTimeMillis(), childFileId));
				missingParentIds.add(missingFileId);
			} else {
				log.trace("Missing parent already addressed - missingFileId=" + missingFileId);
			}
		} catch (FileManifest.InvalidFileIdException e) {
			// There may be an issue constructing a secure path, which can occur on imported archives.
			log.warn(msgRShort("InvalidFileIdException while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e));
		} catch (java.lang.StackOverflowError e) {
			DebugException d = new DebugException(msgRShort("StackOverflowError while checking " + backupFile + ", debuggingFileIds=" + debuggingFileIds + ", " + e), e);
			log.warn(d.getMessage(), d);
		}
		// On any path error the file counts as selected so it is not removed.
		return true;
	}

	private final static boolean isSelected(SecurePathSet[] sets, String secureComparePath, boolean directory) {
		for (int i = 0; i < sets.length; i++) {
			boolean selected = sets[i].isSelectedOrParent(secureComparePath, directory);
			if (selected) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single empty set is enough to report the whole collection as empty, which disables file
	 * reduction.
	 */
	private final static boolean isSetEmpty(SecurePathSet[] sets) {
		for (int i = 0; i < sets.length; i++) {
			boolean empty = sets[i].getAllPaths().isEmpty();
			if (empty) {
				return true;
			}
		}
		return false;
	}

	private String msgRShort(String s) {
		return msgShort("REDUCE: " + s);
	}

	private String msgR(String s) {
		return msg("REDUCE: " + s);
	}

	private String msg(String s) {
		return msgShort(s) + "; " + this;
	}

	private String msgShort(String s) {
		// Log prefix names the side: target id on a target, source id otherwise.
		String es = (isBackupTarget ? "BT[" + manifestManager.getTargetId() : "BS[" + manifestManager.getSourceId()) + "]";
		return "MAINTJOB: " + es + ": " + s;
	}

	/**
	 * Signals that the target's tx log must be cleared so its cache gets replaced. execute
	 * rethrows it to the caller.
	 */
	public static final class ClearTxLogException extends Exception {
		private static final long serialVersionUID = 3544999506304425893L;

		public ClearTxLogException(String message) {
			super(message);
		}
	}

	/**
	 * Each progress control advances one step's counter, publishes stats at most every 1000 ms,
	 * and forwards interruption checks to the job's control.
	 */
	public class VerifyBlocksProgressControl implements ProgressControl {
		@Override
		public void increment() throws ControlException {
			stats.verify().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step2ProgressControl implements ProgressControl {
		@Override
		public void increment() throws ControlException {
			stats.step2().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step3ProgressControl implements ProgressControl {
		@Override
		public void increment() throws ControlException {
			stats.step3().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}
	}

	public class Step4ProgressControl implements ProgressControl {
		@Override
		public void increment() throws ControlException {
			stats.step4().adjustNumCompleted(1);
			setStatsPeriodically();
		}

		@Override
		public void check() throws ControlException {
			control.check();
		}

		public void adjustNumCompleted(long num) {
			stats.step4().adjustNumCompleted(num);
			setStatsPeriodically();
		}
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("ArchiveMaintenanceJob[");
		if (manifestManager != null) {
			buffer.append(manifestManager.getBackupId());
		}
		buffer.append(", startEntryNum = ").append(startEntryNum);
		buffer.append(", numInPoint = ").append(numInPoint);
		buffer.append(", verifyBlocks = ").append(verifyBlocks);
		if (restoreTool != null) {
			buffer.append(", hasRestoreTool = true");
		}
		buffer.append(", reduceEnabled = ").append(reduceEnabled);
		if (reduceEnabled) {
			buffer.append(", keepBlockState = ").append(keepBlockState);
			buffer.append(", numToProcess = ").append(numToProcess);
			buffer.append(", lastFileId = ").append(lastFileId);
			buffer.append(", confirmLastFileId = ").append(confirmLastFileId);
			buffer.append(", lastReduceTxTimestamp = ").append(lastReduceTxTimestamp);
			buffer.append(", checksumBlocks = ").append(checksumBlocks);
			if (remoteTransaction != null) {
				buffer.append(", remoteTransaction = ").append(remoteTransaction);
			}
		}
		buffer.append(", verifyRestore = ").append(verifyRestore);
		buffer.append(", verifySourceLength = ").append(verifySourceLength);
		buffer.append(", numBadFiles = ").append(numBadFiles);
		if (numBlocksFailedVerify > 0L) {
			buffer.append(", numBlocksFailedVerify = ").append(numBlocksFailedVerify);
		}
		buffer.append(", numNotSelected = ").append(numNotSelected);
		buffer.append(", numDeleted = ").append(numDeleted);
		buffer.append(", numWithVersionsRemoved = ").append(numWithVersionsRemoved);
		buffer.append(", numMissingParentIds = ").append(missingParentIds.size());
		buffer.append(", ").append(stats);
		buffer.append("]");
		return buffer.toString();
	}

	public interface IArchiveMaintenanceResource {

		public boolean isBackupTarget();

		public ManifestManager getManifestManager();

		public DataKey getPrivateKey(DataKeyInfo dataKeyInfo);

		public ArchiveMaintenanceStats getArchiveMaintenanceStats();

		public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

		public void validationNeeded();

		public void corruptionDetected(long timestamp, int numBadFiles, long numBadBlocks);

		public long getEstimatedFreeSpace();

		public boolean setOutOfSpace(OutOfSpaceStats stats);

		public void addForRetry(SecureBackupFile backupFile) throws CryptoException;

		public void backupReady();

		public void backupNotReady();
	}
}
