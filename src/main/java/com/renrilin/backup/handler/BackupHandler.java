/*
 * Backs up one file version by turning its content, metadata and symlink target into numbered
 * source blocks and then building the version's VersionData. executeSave picks a path by entry
 * kind. For regular and resource files, saveFile streams the bytes through a
 * DeltaBlockOutputStream, which calls back handleNewBlock or handleExistingBlock for each block.
 * Metadata and symlink targets each go through saveSpecialData as a single block. New blocks get a
 * number from the manifest and are queued on the backup queue; processBackupDataTask later
 * compresses, encrypts, checksums, records and sends each queued block. The compression,
 * encryption and cipher settings are fixed in the constructor, and the one deltaBlockStream field
 * is what close() releases.
 */
package com.renrilin.backup.handler;

import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.C42PermissionBackup;
import com.renrilin.backup.Compression;
import com.renrilin.backup.DataDeDuplication;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.rule.IBackupRule;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.BlockLookupCache;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileManifest;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.message.backup.ABackupDataMessage;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupQueue;
import com.renrilin.backup.save.Duration;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.SharedMemoryBackupData;
import com.renrilin.backup.save.delta.BlockSizes;
import com.renrilin.backup.save.delta.DeltaBlockOutputStream;
import com.renrilin.backup.save.delta.DeltaBlockResult;
import com.renrilin.backup.save.delta.DeltaBlockStats;
import com.renrilin.backup.save.delta.ExistingBlocks;
import com.renrilin.backup.save.delta.IDeltaBlockStreamHandler;
import com.renrilin.backup.save.delta.IDeltaBlocksContext;
import com.renrilin.backup.save.task.BackupDataTask;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.RollingChecksum;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.MessageException;
import com.renrilin.nio.shared.SharedMemoryBuffer;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.win.vss.VolumeShadowFile;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Utf8;
import com.twmacinta.util.MD5;

import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Delta-stream callback handler for one SecureFileVersion under one backup set and rule.
 */
final public class BackupHandler implements IDeltaBlockStreamHandler {

    private static final Logger log = LoggerFactory.getLogger(BackupHandler.class.getName());

    /**
     * Shared backup environment: the source of the manifest, backup queue, read and delta buffers,
     * ciphers, task shared memory, deflate and encrypt.
     */
    private final BackupEnv env;
    private final Long backupSetId;
    private final Control control;
    private final SecureFileVersion secureFileVersion;
    private final IBackupRule rule;
    private final Stopwatch stopwatch = new Stopwatch();
    /**
     * Read once from the backup target; it decides both whether compression may be on and whether
     * MINIMAL dedup can be overridden.
     */
    private final boolean hostedCloud;
    /**
     * Set once in the constructor and applied to every block in processBackupDataTask.
     */
    private final boolean compressionEnabled;
    private final boolean encryptionEnabled;
    private final BackupCiphers.CipherCode cipherCode;

    /**
     * Replaced on each saveFile call; kept as a field so close() can release a stream left open
     * when streaming fails.
     */
    private DeltaBlockOutputStream deltaBlockStream;

    public BackupHandler(BackupEnv env, Long backupSetId, Control control, SecureFileVersion secureFileVersion, IBackupRule rule) throws IOException {
        super();
        this.env = env;
        this.backupSetId = backupSetId;
        this.control = control;
        this.secureFileVersion = secureFileVersion;
        this.rule = rule;

        // Checked before any configuration is read, so the control can stop the work before this
        // handler is set up.
        this.control.check();

        hostedCloud = this.env.getBackupTarget().isHostedCloud();

        TargetBackupManager backupManager = this.env.getBackupTarget().getBackupManager();
        BackupConfig config = backupManager.getConfig();
        BackupSetConfig backupSetConfig = config.backupSets.get(backupSetId);

        final boolean near = this.env.isNear();
        Compression compression = backupSetConfig.compression.get();
        // Combines the set's compression setting with target locality; see isCompressionEnabled
        // for the decision order.
        compressionEnabled = isCompressionEnabled(hostedCloud, near, compression);
        encryptionEnabled = backupSetConfig.encryptionEnabled.getValue();
        cipherCode = getCipherCode(config, backupManager.getLicense());
    }

    /**
     * This method determines what the cipher code should be for this backup. It relies exclusively on the License for
     * this BackupManager to determine whether high encryption is enabled or not.
     *
     * @param config  The backup config (not used).
     * @param license The license associated with this backup.
     *
     * @return The code for the cipher we should use during this backup.
     */
    private BackupCiphers.CipherCode getCipherCode(BackupConfig config, ILicense license) {

        // Starts at the stronger 448-bit code, which is kept when the license grants
        // HIGH_ENCRYPTION and also when the license is null (with a warning); only a non-null
        // license without that permission lowers it to 128-bit.
        BackupCiphers.CipherCode code = BackupCiphers.CipherCode.BLOWFISH_448;
        if (license != null) {
            boolean highEncryption = license.isAuthorized(C42PermissionBackup.Backup.HIGH_ENCRYPTION);
            if (!highEncryption) {
                code = BackupCiphers.CipherCode.BLOWFISH_128;
            }
        } else {
            log.warn(msg("License is NULL when getting cipher code!"));
        }

        return code;
    }

    public SecureFileVersion getSecureFileVersion() {
        return secureFileVersion;
    }

    /**
     * saveFile closes the stream itself after finish, so this matters when streamFile or finish
     * throws and leaves the last stream open.
     */
    public void close() {
        if (deltaBlockStream != null) {
            deltaBlockStream.close();
        }
    }

    /**
     * Decision order: ON always compresses; OFF disables it only for non-hosted targets; every
     * remaining case compresses only when the target is far. For example, a hosted cloud with OFF
     * and near=false still compresses, while the same case with near=true does not.
     */
    public static boolean isCompressionEnabled(boolean hostedCloud, boolean near, Compression compression) {
        if (Compression.ON.equals(compression)) {
            return true;
        }

        if (!hostedCloud && Compression.OFF.equals(compression)) {
            return false;
        }

        // NOT near (i.e. far)
        return !near;
    }

    /**
     * Dispatches by entry kind, adds a metadata block unless the entry is a resource file, and
     * then records the version in the file history. The delta stats come from whichever path
     * produced the DeltaBlockResult.
     */
    public SaveResult executeSave(IDeltaBlocksContext dBContext) throws CryptoException, IOException, MessageException {
        FileTodo fileTodo = (FileTodo) dBContext.getData();
        BackupFile backupFile = fileTodo.getBackupFile();
        File sourceFile = getSourceFile(backupFile);
        DeltaBlockResult deltaBlockResult;
        // Entries that are neither files nor resource files store no content blocks; symlinks
        // store their target instead.
        if (!backupFile.isFile() && !backupFile.isResourceFile()) {
            if (backupFile.isSymlink()) {
                deltaBlockResult = saveSymlink(fileTodo, sourceFile);
            } else {
                // The checksum is the MD5 of the path string, not of any content, so for these
                // entries it changes only when the path changes.
                MD5 md5 = new MD5();
                md5.update(sourceFile.getPath());
                MD5Value md5Value = new MD5Value(md5.getValue());
                deltaBlockResult = new DeltaBlockResult(new TLongArrayList(), md5Value, null, null);
            }

        } else {
            deltaBlockResult = saveFile(fileTodo, dBContext, backupFile, sourceFile);
        }

        BlockNumChecksumPair metaDataResult = null;
        // Resource files get no metadata block. -1 is passed as the metadata block number when
        // there is none, either here or because the platform returned no metadata bytes.
        if (!backupFile.isResourceFile()) {
            metaDataResult = saveMetadata(fileTodo, sourceFile);
        }

        long metadataBlockNumber = metaDataResult != null ? metaDataResult.blockNumber : -1;
        // The refresh state is passed to newVersionData as its refresh-list flag.
        boolean refresh = fileTodo.getFileTodoIndex().isStateRefresh();
        VersionData versionData = buildVersionData(env.getManifest(), deltaBlockResult, metadataBlockNumber, refresh);

        return new SaveResult(versionData, deltaBlockResult.getDeltaStats());
    }

    /**
     * Builds the prior-block set that dedup matches against, decides whether rolling matching is
     * on, then streams the file through a new DeltaBlockOutputStream. New blocks come back through
     * handleNewBlock and matched blocks through handleExistingBlock.
     */
    private DeltaBlockResult saveFile(FileTodo fileTodo, IDeltaBlocksContext dBContext, BackupFile backupFile, File sourceFile) throws CryptoException, IOException, MessageException {
        final Stopwatch timer = new Stopwatch();

        if (finer()) {
            log.trace(msg("Start building block todo list."));
        }

        /*
         * Get a list of the latest blocks.
         */
        FileManifest fileManifest = env.getManifest().getFileManifest();
        FileHistory fileHistory = fileManifest.getFileHistory(backupFile.getFileId());
        // Gives the file history the queue's throttler as its control while its block lists are
        // read.
        fileHistory.setControl(env.getBackupQueue().getThrottlerInstance());
        VersionData lastVersionData = fileHistory.getLastVersionData();
        long[] latestBlockList = fileHistory.getLatestBlockList();

        if (fileTodo.getFileTodoIndex().isStateMetadataOnly()) {
            return new DeltaBlockResult(
                    new TLongArrayList(latestBlockList),
                    lastVersionData.getSourceChecksum(),
                    lastVersionData.getSourceBlocksChecksum(),
                    null);
        }

        /*
         * If lastVersion is null, the file is new (or in migration from old backup systems), let's get the
         * blocks from the legacyHistory, if exists.
         */
        if (lastVersionData == null) {
            // Any failure in the legacy lookup is logged and ignored, so the file is still backed
            // up, just without matching against legacy blocks.
            try {
                final FileId legacyFileId = FileId.getFileIdLegacy(backupFile.getSourcePath());
                final FileManifest.FileManifestEntry legacyEntry = fileManifest.getEntry(legacyFileId);
                if (legacyEntry != null && !legacyEntry.isRemoved()) {
                    FileHistory legacyFileHistory = fileManifest.getFileHistory(legacyEntry.getFileHistoryPointer());
                    latestBlockList = legacyFileHistory.getLatestBlockList();
                    log.debug(msg("Found legacy file history for " + backupFile));
                }
            } catch (Throwable e) {
                DebugException debugException = new DebugException(msg("Exception getting legacy blocks, IGNORING! " + backupFile + ", " + e), e);
                log.warn(debugException.getMessage(), debugException);
            }
        }

        // Normalised to an empty array so a file with no history still gets an ExistingBlocks set,
        // one that simply matches nothing.
        if (latestBlockList == null) {
            latestBlockList = new long[0];
        }

        /*
         * The blocks of the latest version, looked up through the block cache.
         */
        BlockLookupCache cache = env.getManifest().getBlockLookupCache();
        ExistingBlocks existingBlocks = new ExistingBlocks(cache, latestBlockList);

        /*
         * Calculate the block sizes needed, depending upon the size of the source file.
         */
        BackupConfig config = env.getBackupTarget().getBackupManager().getConfig();
        BackupSetConfig backupSetConfig = config.backupSets.get(backupSetId);
        final boolean near = env.isNear();
        DataDeDuplication dataDeDuplication = backupSetConfig.dataDeDuplication.get();
        long autoMaxFileSize = backupSetConfig.dataDeDupAutoMaxFileSize.getValue();
        long autoMaxFileSizeForWan = backupSetConfig.dataDeDupAutoMaxFileSizeForWan.getValue();
        // No last version means a new file, which blocks rolling on near targets (see
        // isRollingEnabled).
        boolean newFile = lastVersionData == null;
        long fileSize = secureFileVersion.getVersion().getSourceLength();
        // A rule that does not compress its files also disables rolling matching.
        boolean noCompressFile = !rule.isCompressed();

        boolean rollingEnabled = isRollingEnabled(hostedCloud, near, dataDeDuplication, autoMaxFileSize, autoMaxFileSizeForWan, newFile, fileSize, noCompressFile);
        BlockSizes blockSizes = rule.getBlockSizes(config, fileSize);
        if (finer()) {
            log.trace(msg("Start streaming... rollingEnabled=" + rollingEnabled + ", hostedCloud=" + hostedCloud + ", near=" + near +
                    ", dedup=" + dataDeDuplication + ", newFile=" + newFile + ", fileSize=" + fileSize + ", autoMaxFileSize=" + autoMaxFileSize + ", autoMaxFileSizeForWan=" + autoMaxFileSizeForWan +
                    ", noCompressFile=" + noCompressFile +
                    ", blockSizes=" + blockSizes + ", sourceFile=" + sourceFile));
        }

        // This handler is passed as the stream's callback, so each block the stream cannot match
        // ends up in handleNewBlock, tied to dBContext.
        deltaBlockStream = new DeltaBlockOutputStream(cache, blockSizes, this, dBContext, existingBlocks, rollingEnabled, env.getDeltaBuffer());
        streamFile(sourceFile, deltaBlockStream);
        // finish yields the block number list, the checksums and the delta stats that executeSave
        // puts into the version.
        DeltaBlockResult deltaBlockResult = deltaBlockStream.finish();

        deltaBlockStream.close();

        if (finer()) {
            log.trace(msg("Done processing blocks. time(ms)=" + timer.stop() + ", #blocks=" + deltaBlockResult.getBlockNumbers().size()));
        }

        return deltaBlockResult;
    }

    /**
     * Decision order: FULL dedup is always rolling; MINIMAL turns it off for non-hosted targets;
     * files whose rule does not compress are never rolling; after that, near targets need an
     * existing version and a size under autoMaxFileSize. For example, with near=true, a 10 MB
     * existing file and a 20 MB limit, the result is true, but a new file of the same size gives
     * false. With near=false and autoMaxFileSizeForWan=0, any size gives true.
     */
    public final static boolean isRollingEnabled(boolean hostedCloud, boolean near, DataDeDuplication dataDeDuplication, long autoMaxFileSize, long autoMaxFileSizeForWan, boolean newFile, long fileSize, boolean noCompressFile) {
        if (DataDeDuplication.FULL.equals(dataDeDuplication)) {
            return true;
        }

        if (!hostedCloud && DataDeDuplication.MINIMAL.equals(dataDeDuplication)) {
            return false;
        }

        if (noCompressFile) {
            return false;
        }

        // NOTE: for WAN, size <= 0 means every file size qualifies the size condition for dedup;
        // size > 0 means only files smaller than the size qualify the size condition for dedup.
        if (near) {
            return !newFile && fileSize < autoMaxFileSize;
        } else {
            return autoMaxFileSizeForWan <= 0 || fileSize < autoMaxFileSizeForWan;
        }
    }

    /**
     * The length passed is this version's recorded source length. On Windows, a VolumeShadowFile
     * is swapped for the file returned by getVssFile, so reads come from that file.
     */
    private File getSourceFile(BackupFile backupFile) {
        File sourceFile = backupFile.getSourceFile(secureFileVersion.getVersion().getSourceLength());
        if (SystemProperties.isOs(Os.Windows) && sourceFile instanceof VolumeShadowFile) {
            VolumeShadowFile vssFile = (VolumeShadowFile) sourceFile;
            sourceFile = vssFile.getVssFile();
        }
        return sourceFile;
    }

    /**
     * Copies the file into the delta stream in chunks the size of the shared read buffer. control
     * must be a BackupQueue.SaveControl, since it is cast without a check.
     */
    final private void streamFile(File file, DeltaBlockOutputStream deltaBlockStream) throws IOException {
        FileInputStream inputStream = null;
        int bytesRead;
        byte[] buf = env.getReadBuffer();
        try {
            BackupQueue.SaveControl saveControl = (BackupQueue.SaveControl) control;
            Duration readDuration = saveControl.getReadDuration();
            inputStream = new FileInputStream(file);
            bytesRead = 0;
            long start = System.currentTimeMillis();
            // Loops until read returns -1; a zero-byte read just writes nothing and continues.
            while ((bytesRead = inputStream.read(buf)) > -1) {
                // Only the time spent inside read is charged to the read duration, because start
                // is reset after the write below.
                readDuration.addTimeAndBytes(System.currentTimeMillis() - start, bytesRead);
                // Checked once per chunk, so the save can be stopped between reads of a large
                // file.
                saveControl.check();
                deltaBlockStream.write(buf, 0, bytesRead);
                start = System.currentTimeMillis();
            }
        } finally {
            IOUtil.close(inputStream);
        }

        if (finer()) {
            log.trace("*** NOT ENOUGH DATA COUNT: " + deltaBlockStream.notEnoughDataCount);
            log.trace("*** COMPACT COUNT: " + deltaBlockStream.compactCount);
        }
    }

    /**
     * Platform metadata is stored as one special block; null bytes mean no metadata and a null
     * result.
     */
    final private BlockNumChecksumPair saveMetadata(FileTodo fileTodo, File sourceFile) throws IOException, CryptoException {
        BlockNumChecksumPair metaDataResult = null;
        byte[] bytes = MetadataServices.getInstance().getMetadataBytes(sourceFile);
        if (bytes != null) {
            metaDataResult = saveSpecialData(fileTodo, bytes);
        } else {
            log.trace(msg("No metadata bytes for " + sourceFile));
        }
        return metaDataResult;
    }

    /**
     * A symlink's content is its UTF-8 target path stored as one special block. When readlink
     * returns null, the result has no blocks, and its checksum comes from
     * FileUtility.generateFileChecksum on the file.
     */
    final private DeltaBlockResult saveSymlink(FileTodo fileTodo, File sourceFile) throws IOException, CryptoException {
        TLongArrayList blocks = new TLongArrayList();

        BlockNumChecksumPair pair;
        String linkContents = PosixFileCommands.readlink(sourceFile);
        if (linkContents != null) {
            byte[] bytes = Utf8.getBytes(linkContents);
            pair = saveSpecialData(fileTodo, bytes);
        } else {
            log.trace(msg("No symlink contents for " + sourceFile));
            pair = null;
        }

        MD5Value sourceChecksum;
        MD5Value sourceBlocksChecksum = null;
        if (pair != null) {
            blocks.add(pair.blockNumber);
            sourceChecksum = pair.strongChecksum;
            // The blocks checksum here is the MD5 of the single block's MD5, because the block
            // list has one entry.
            sourceBlocksChecksum = new MD5Value(MD5.generateChecksum(pair.strongChecksum.array()));
        } else {
            sourceChecksum = FileUtility.generateFileChecksum(sourceFile);
        }

        return new DeltaBlockResult(blocks, sourceChecksum, sourceBlocksChecksum, null);
    }

    /**
     * Deduplicates a small in-memory payload against the whole block cache, not just this file's
     * blocks: the weak checksum plus length filters candidates, and then the strong MD5 must match
     * as well.
     */
    final private BlockNumChecksumPair saveSpecialData(FileTodo fileTodo, byte[] data) throws IOException, CryptoException {
        long blockNumber;
        int sourceLen = data.length;
        int weakChecksum = RollingChecksum.calculate(data);
        MD5Value strongChecksum = new MD5Value(MD5.generateChecksum(data));

        blockNumber = -1;
        final BlockLookupCache blockCache = env.getManifest().getBlockLookupCache();
        if (blockCache.containsWeak(weakChecksum, sourceLen)) {
            blockNumber = blockCache.getMatchingBlock(weakChecksum, strongChecksum, sourceLen);
        }

        // A match reuses the existing block number, and nothing is queued or sent.
        if (blockNumber > -1) {
            if (finer()) {
                log.trace("saveBlock: Found existing block: " + blockNumber);
            }
            return new BlockNumChecksumPair(blockNumber, strongChecksum);
        }

        ByteBuffer bytes = ByteBuffer.wrap(data);

        final int sourceLength = bytes.remaining();
        SourceBlock block = new SourceBlock(sourceLength, weakChecksum, strongChecksum);

        blockNumber = addNewBlock(fileTodo, bytes, block, true);
        // Added to the cache at once, so identical data saved later (for example the same metadata
        // on another file) matches this block before it has been sent.
        blockCache.addToCache(blockNumber, sourceLength, weakChecksum, strongChecksum);

        return new BlockNumChecksumPair(block.getBlockNumber(), strongChecksum);
    }

    /**
     * Writes the source checksum into the shared Version, then asks the file history for a new
     * VersionData built from the rule id, the metadata block (-1 if none), the blocks checksum and
     * the block numbers in stream order.
     */
    final private VersionData buildVersionData(Manifest manifest, DeltaBlockResult deltaBlockResult, long metadataBlockNumber, boolean refreshList) throws IOException, CryptoException {
        Version version = secureFileVersion.getVersion();
        version.setSourceChecksum(deltaBlockResult.getSourceFileChecksum());
        MD5Value sourceBlocksChecksum = deltaBlockResult.getSourceBlocksChecksum();
        TLongArrayList blockTodoList = deltaBlockResult.getBlockNumbers();
        FileHistory fileHistory = manifest.getFileManifest().getFileHistory(secureFileVersion.getFileId());
        VersionData versionData = fileHistory.newVersionData(version, rule.getRuleId(), metadataBlockNumber, sourceBlocksChecksum, blockTodoList.toArray(), refreshList);
        if (finer()) {
            log.trace(msg("** Done building version data. " + versionData));
        }
        return versionData;
    }

    /**
     * Called by the delta stream for each unmatched block. It wraps the stream's buffer region
     * without copying, taking its length from the SourceBlock.
     */
    final public long handleNewBlock(IDeltaBlocksContext dRContext, byte[] buffer, int offset, SourceBlock sourceBlock) throws IOException, CryptoException {
        FileTodo fileTodo = (FileTodo) dRContext.getData();
        final int length = sourceBlock.getSourceLength();
        ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
        return addNewBlock(fileTodo, data, sourceBlock, false);
    }

    final private long addNewBlock(FileTodo fileTodo, ByteBuffer data, SourceBlock sourceBlock, boolean specialData) throws IOException, CryptoException {
        // Allocates the next source block number.
        long blockNumber = env.getManifest().getSourceBlockManifest().getNewBlockNum();
        sourceBlock.setBlockNumber(blockNumber);
        // The number is set on the SourceBlock before queuing, so the queued work and the returned
        // value agree. specialData marks metadata and symlink blocks, which are always compressed
        // when compression is on.
        env.getBackupQueue().addNewBlock(this, fileTodo, data, sourceBlock, specialData);
        return blockNumber;
    }

    /**
     * Runs one queued block through an optional compress step and an optional encrypt step, each
     * writing into fresh task shared memory that reserves headerLen bytes for the message header.
     * The final buffer's MD5 becomes the backup checksum, the SourceBlock is saved to the
     * manifest, and the data is sent.
     */
    public void processBackupDataTask(BackupDataTask backupDataTask) throws IOException, CryptoException, MessageException {
        SharedMemoryBuffer sourceSharedMem = backupDataTask.getSharedMem();
        try {
            ByteBuffer data = sourceSharedMem.getBuffer();
            SourceBlock sourceBlock = backupDataTask.getSourceBlock();
            boolean specialData = backupDataTask.isSpecialData();
            // Type bits start at 0 and are set only for steps that were applied, so restore can
            // tell how to reverse them.
            byte type = 0;
            SharedMemoryBuffer sharedMem = null;

            // Special data is always compressed when compression is enabled; ordinary blocks are
            // compressed only if their rule allows it.
            boolean isCompressed = compressionEnabled && (specialData || rule.isCompressed());
            boolean isEncrypted = encryptionEnabled;
            int headerLen = ABackupDataMessage.getMessageHeaderSize(env.getSessionCipher());

            if (isCompressed) {
                int lenToCompress = data.remaining();
                int outputLen = CompressUtility.getDeflateOutputLength(lenToCompress);
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

                long start = System.currentTimeMillis();
                int compressedLength = env.deflate(data, sharedMem.getBuffer());
                sharedMem.updateOriginalLimit();

                // The compressed output is kept only when it is strictly smaller. For example,
                // 4096 bytes deflating to 4100 is dropped: the compress bit stays unset and data
                // still points at the original bytes.
                if (compressedLength < lenToCompress) {
                    data = sharedMem.getBuffer();
                    type = BlockType.setCompress(type);
                } else { // compression didn't help; keep the uncompressed data
                    sharedMem = null;
                    if (log.isTraceEnabled()) {
                        log.trace(msg("Compressed length >= length to compress. Don't used compressed block. compressedLength=" + compressedLength + ", " + sourceBlock));
                    }
                }

                ((BackupQueue.SaveControl) control).getCompressDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToCompress);
                control.check();
            }

            // Encryption takes whichever buffer is current, compressed or original, and records
            // the cipher code in the type bits.
            if (isEncrypted) {
                ICipherPair cipher = env.getBackupCiphers().getCipherPair(cipherCode);
                if (cipher == null) {
                    // A missing cipher for the configured code stops the queue rather than sending
                    // unencrypted data.
                    throw new QueueNotRunning(msg("Cipher is NULL! for cipherCode=" + cipherCode));
                }
                int lenToEncrypt = data.remaining();
                int outputLen = cipher.getEncryptOutputSize(lenToEncrypt);
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);

                long start = System.currentTimeMillis();
                env.encrypt(cipher, data, sharedMem.getBuffer());
                sharedMem.updateOriginalLimit();

                data = sharedMem.getBuffer();
                type = BlockType.setCipherCode(type, cipherCode);
                ((BackupQueue.SaveControl) control).getEncryptDuration().addTimeAndBytes(System.currentTimeMillis() - start, lenToEncrypt);
                control.check();
            }

            // sharedMem is still null only when no step produced output. The raw bytes are copied
            // into task memory because the source shared memory is freed in the finally block.
            if (sharedMem == null) {
                // copy the unprocessed data into task shared memory
                int outputLen = data.remaining();
                sharedMem = env.getTaskSharedMemoryForBackupData(headerLen, outputLen);
                ByteBuffer output = sharedMem.getBuffer();
                output.put(data);
                // reset moves the position back to the buffer's mark before the buffer is used as
                // data.
                output.reset();
                data = output;
            }

            sourceBlock.setType(type);

            // Checksum of the data as it will be sent.
            MD5Value backupChecksum = new MD5Value(MD5.generateChecksum(data));
            BackupData backupData = new SharedMemoryBackupData(sourceBlock, backupChecksum, sharedMem);

            // The block's manifest record, including its type bits, is saved before the data is
            // handed to the queue.
            env.getManifest().saveSourceBlock(sourceBlock);
            env.getBackupQueue().sendBackupData(backupDataTask.getFileTodo(), backupData.getBackupLength(), sourceBlock.getSourceLength(), backupData, specialData);
        } finally {
            // The source shared memory is freed on every path, including exceptions from
            // compression, encryption or sending.
            sourceSharedMem.free();
        }

    }

    /**
     * A matched block needs no data work; only its source byte count is reported to the queue, and
     * the block number is not used here.
     */
    final public void handleExistingBlock(IDeltaBlocksContext dRContext, long blockNumber, long numSourceBytes) {
        FileTodo fileTodo = (FileTodo) dRContext.getData();
        env.getBackupQueue().addExistingBlock(fileTodo, numSourceBytes);
    }

    private final static boolean finer() {
        return log.isTraceEnabled();
    }

    /**
     * Appends this handler's toString so log lines carry the target, file, rule and crypto
     * settings.
     */
    private final String msg(String msg) {
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");
        sb.append(env.getBackupTarget().getIdPair());
        sb.append(": fileId=").append(secureFileVersion.getFileId());
        sb.append(", ruleId=").append(rule.getRuleId());
        sb.append(", compressionEnabled=").append(compressionEnabled);
        sb.append(", encryptionEnabled=").append(encryptionEnabled);
        sb.append(", cipherCode=").append(cipherCode);
        sb.append(", ").append(stopwatch);
        sb.append(", ").append(env.getBackupTarget());
        sb.append("]");
        return sb.toString();
    }

    /**
     * The block number (new or reused) and strong MD5 from saveSpecialData; the MD5 also serves as
     * the symlink's source checksum.
     */
    private final static class BlockNumChecksumPair {

        final long blockNumber;
        final MD5Value strongChecksum;

        public BlockNumChecksumPair(long blockNumber, MD5Value strongChecksum) {
            super();
            this.blockNumber = blockNumber;
            this.strongChecksum = strongChecksum;
        }
    }

    /**
     * executeSave's output: the new version's data plus the delta statistics from the block
     * stream.
     */
    final static public class SaveResult {
        public final VersionData versionData;
        public final DeltaBlockStats deltaStats;

        public SaveResult(VersionData versionData, DeltaBlockStats deltaStats) {
            super();
            this.versionData = versionData;
            this.deltaStats = deltaStats;
        }

    }
}
