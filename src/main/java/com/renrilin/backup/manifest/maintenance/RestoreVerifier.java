/*
 * Checks one stored file version by restoring each of its blocks through the shared RestoreTool
 * and comparing the MD5 the tool reports afterwards with the version's recorded source checksum.
 * verify calls init on the tool, takes the version's block list from the file history, looks up
 * each block's backup data in the manifest and restores it with the caller's block handler,
 * calling control.check() before every block. Directories and versions with an empty block list
 * pass without any work. A null list, a missing or removed block, a checksum mismatch, or a caught
 * block-checksum, compression or crypto failure yields false.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.MathUtils;

import java.io.IOException;

/**
 * Verifies the version using a restore strategy
 */
public class RestoreVerifier {
    
    private static final Logger log = LoggerFactory.getLogger(RestoreVerifier.class.getName());
    private final Control control;
    private final RestoreTool restoreTool;
    
    public RestoreVerifier(final Control control, final RestoreTool restoreTool) {
        this.control = control;
        this.restoreTool = restoreTool;
    }
    
    /**
     * Returns true on success; every caught failure sets ok to false and falls through to the
     * final return rather than the one inside the try.
     */
    public boolean verify(final Manifest manifest, final SecureBackupFile backupFile, final Version version, final FileHistory fileHistory, final RestoreTool.RestoreBlockHandler blockHandler) throws IOException {
        
        boolean ok = true;
        
        // Directories carry no block data, so ok stays true for them.
        if (!backupFile.isDirectory()) {
                        
            // init runs before any block of this version is restored; the final comparison reads
            // getFileMd5 from this same tool.
            restoreTool.init();            
            final MD5Value fileSourceChecksum = version.getSourceChecksum();
            final long[] blockList = fileHistory.getBlockList(version.getTimestamp());
            
            // A null list is a failure, unlike an empty list, which skips the restore and passes.
            if (blockList == null) {
                log.warn("RestoreVerifier: NULL block list! " + backupFile + ", " + version);
                return false;
            }
            
            if (blockList.length > 0) {
                
                try {
                 
                    long start = System.currentTimeMillis();
                    long bytesRestored = 0;
                    
                    for (int i=0; i<blockList.length; i++) {

                        final long blockNumber = blockList[i];
                        
                        control.check();
                        
                        final BackupData backupData = manifest.getBackupData(blockNumber);
                        
                        // A removed block counts the same as an absent one; the break leaves ok
                        // false, so the checksum comparison below is skipped.
                        if (backupData == null || backupData.isRemoved()) {
                            log.warn("RestoreVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                            ok = false;
                            break;
                        }
                        
                        restoreTool.restoreBackupData(backupData, blockHandler, true);
                        
                        // bytesRestored holds only the bytes since the last progress line, so each
                        // logged rate covers one window of about 1000 blocks.
                        bytesRestored += backupData.getSourceLength();
                        
                        // Logs at i = 1000, 2000 and so on; i = 0 is excluded so no line is
                        // written before any window has passed.
                        if (i % 1000 == 0 && i > 0) {
                            long now = System.currentTimeMillis();
                            log.info("RestoreVerifier:   ... " + i + "/" + blockList.length + ", fileId=" + backupFile.getFileId() + ", rate=" + Formatter.getFileSizeStringAsBits(Long.valueOf((long) MathUtils.getRate(bytesRestored, (now - start)))) + "ps");
                            bytesRestored = 0;
                            start = now;
                        }
                        
                    }
                    
                    if (ok) {
                        // Compared only when every block was found and restored.
                        ok = fileSourceChecksum.equals(restoreTool.getFileMd5()); 
                    }
                                            
                    return ok;
                    
                }
                catch(RestoreTool.BlockChecksumFailedException e) {
                    // Each of the three catches logs the failure and sets ok to false; any other
                    // IOException propagates out of verify.
                    log.warn("RestoreVerifier: BlockChecksumFailedException! " + backupFile + ", " + version + ", " + e);
                    ok = false;
                }
                catch(CompressionIOException e) {
                    DebugException d = new DebugException("RestoreVerifier: CompressionIOException! " + backupFile + ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    ok = false;
                }
                catch(CryptoException e) {
                    DebugException d = new DebugException("RestoreVerifier: CryptoException! " + backupFile + ", " + version + ", " + e, e);
                    log.warn(d.getMessage(), d);
                    ok = false;
                }
                                
            }
            
        }
        
        return ok;
                    
    }

}
