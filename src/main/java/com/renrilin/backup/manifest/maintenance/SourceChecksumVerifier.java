/*
 * Checks a file version by feeding each block's source strong checksum, in block-list order, into
 * one MD5 and comparing the digest with the version's recorded source-blocks checksum. Checksums
 * are taken from the caller's goodBlocks map when it holds a non-null value, otherwise from the
 * manifest's block archive. A directory, missing version data, a null or MD5Value.NULL recorded
 * checksum, or a null or empty block list each leave the result true; a missing or removed block,
 * or a digest mismatch, gives false.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.twmacinta.util.MD5;

import gnu.trove.map.hash.TLongObjectHashMap;

import java.io.IOException;

/**
 * Verify that the checksums of the blocks match the source data checksum.
 */
public class SourceChecksumVerifier {
    
    private static final Logger log = LoggerFactory.getLogger(SourceChecksumVerifier.class.getName());
    private final Control control;
    
    public SourceChecksumVerifier(final Control control) {
        this.control = control;
    }
    
    /**
     * goodBlocks maps block numbers to source checksums already known for them; it is read, never
     * changed here.
     */
    public boolean verify(final Manifest manifest, final SecureBackupFile backupFile, final Version version, final FileHistory fileHistory, final TLongObjectHashMap<byte[]> goodBlocks) throws IOException {
        
        boolean ok = true;
        
        if (!backupFile.isDirectory()) {
        
            //check using block archive
            VersionData versionData = fileHistory.getVersionData(version.getTimestamp());
            
            if (versionData != null) {
                
                MD5Value sourceBlocksChecksum = versionData.getSourceBlocksChecksum();
                
                // With no usable recorded checksum there is nothing to compare against, so the
                // version passes.
                if (sourceBlocksChecksum != null && !MD5Value.NULL.equals(sourceBlocksChecksum)) {
                    
                    final IBlockArchive ba = manifest.getBlockArchive();
                    // A fresh MD5 per call, so the digest covers only this version's blocks.
                    final MD5 md5 = new MD5();
                    final long[] blockList = fileHistory.getBlockList(version.getTimestamp());
                                
                    // A null or empty list skips the check and falls through to the final return
                    // of true.
                    if (blockList != null && blockList.length > 0) {
                        
                        for (int i=0; i<blockList.length; i++) {
                            
                            final long blockNumber = blockList[i];
                            control.check();
                            
                            byte[] blockStrongChecksum = goodBlocks.get(blockNumber);
                            // A stored null value is treated like an absent key, so the archive is
                            // consulted for both.
                            if (blockStrongChecksum == null) {
                                
                                final BackupBlock block = ba.getBackupBlock(blockNumber);
                                
                                // A removed block counts as missing; the break leaves ok false so
                                // the digest is not compared.
                                if (block == null || block.isRemoved()) {
                                    log.warn("SourceChecksumVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                                    ok = false;
                                    break;
                                }
                                
                                blockStrongChecksum = block.getSourceStrongChecksum().array();
                                
                            }
                            
                            // The digest is over the concatenated checksums in list order, so the
                            // same blocks in a different order give a different value.
                            md5.update(blockStrongChecksum);
                        
                        }
                        
                        if (ok) {
                            ok = sourceBlocksChecksum.equals(md5.getValue());
                        }
                        
                        return ok;
                        
                    }
                    
                }
                
            }
            
        }
        
        return ok;
                    
    }

}
