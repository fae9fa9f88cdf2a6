/*
 * Checks that a file's recorded source length equals the sum of the source lengths of the blocks
 * in the file history's latest block list. The block list comes from getLatestBlockList whatever
 * version is passed; the version supplies only the expected length and log text. Entries that are
 * not files, and a null list, pass; a missing or removed block fails, and any block with a zero or
 * negative length ends the check early as a pass.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.IBlockArchive;
import com.renrilin.backup.manifest.Manifest;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.Version;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;

public class SourceLengthVerifier {
    
    private static final Logger log = LoggerFactory.getLogger(SourceLengthVerifier.class.getName());
    private final Control control;
    
    public SourceLengthVerifier(final Control control) {
        this.control = control;
    }
    
    /**
     * Returns true when the lengths match or the check cannot be made.
     */
    public boolean verify(final Manifest manifest, final SecureBackupFile backupFile, final Version version, final FileHistory fileHistory) throws IOException {
        
        boolean ok = true;
        
        // Only entries for which isFile is true are checked; anything else keeps ok true.
        if (backupFile.isFile()) {
            
            final long[] latestBlockList = fileHistory.getLatestBlockList();
            
            if (latestBlockList != null) {
            
                final IBlockArchive ba = manifest.getBlockArchive();
                // A long sum of int lengths, so many large blocks cannot overflow it.
                long blocksSrcLength = 0L;
                            
                for (int i=0; i<latestBlockList.length; i++) {
                    
                    final long blockNumber = latestBlockList[i];
                    control.check();
                    
                    final BackupBlock block = ba.getBackupBlock(blockNumber);
                    
                    // A removed block counts as missing; the break leaves ok false and skips the
                    // comparison.
                    if (block == null || block.isRemoved()) {
                        log.warn("SourceLengthVerifier: Block NOT FOUND for blockNumber=" + blockNumber + ", " + backupFile + ", " + version);
                        ok = false;
                        break;
                    }
                    
                    final int srcLength = block.getSourceLength();
                    
                    // One unusable length makes the total meaningless, so the whole check is
                    // abandoned as a pass, even after earlier blocks summed cleanly.
                    if (srcLength <= 0) {
                        log.warn("SourceLengthVerifier: Block with 0 source length, skipping verify source length - blockNum=" + blockNumber + ", srcLength=" + srcLength + ", " + backupFile + ", " + version);
                        return true;
                    }
                    
                    blocksSrcLength += srcLength;
                    
                }
                
                if (ok) {
                    // For example, blocks of 4096, 4096 and 1000 bytes sum to 9192, which must
                    // equal the version's source length exactly.
                    ok = (blocksSrcLength == version.getSourceLength());
                }
                
                return ok;
                
            }
        
        }
        
        return ok;
                    
    }

}
