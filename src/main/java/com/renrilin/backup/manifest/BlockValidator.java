/*
 * Validates a backup block in two stages. First it compares an MD5 of the data buffer's whole
 * backing array with the stored backup checksum. Then, only when a RestoreTool has been set, it
 * runs a full restore of the block and maps each kind of restore failure to a Result. A failed
 * checksum returns at once, without attempting the restore.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.handler.RestoreTool;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.CryptoException;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The default backup block validator, optionally uses the restore code to ensure the block data can be fully restored to its original source.
 */
public class BlockValidator implements IBlockArchive.IBlockValidator {
    private static final Logger log = LoggerFactory.getLogger(BlockValidator.class.getName());

    /**
     * One MD5 instance is reused for every call and reset with init at the start of validate.
     */
    private final MD5 md5 = new MD5();
    private RestoreTool restoreTool;
    private final RestoreTool.RestoreBlockHandler blockHandler = new RestoreTool.RestoreBlockHandler(false, true);

    public void setRestoreTool(RestoreTool restoreTool) {
        this.restoreTool = restoreTool;
    }

    /**
     * The digest covers array(), meaning the entire backing array regardless of the buffer's
     * position or limit.
     */
    public IBlockArchive.IBlockValidator.Result validate(BackupData backupData) throws IOException {
        md5.init();
        md5.update(backupData.getDataBuffer().array());
        boolean valid = ByteArray.equals(backupData.getBackupChecksum().array(), md5.getValue());
        if (!valid)
            return IBlockArchive.IBlockValidator.Result.BACKUP_CHECKSUM_FAILED;
        IBlockArchive.IBlockValidator.Result result = IBlockArchive.IBlockValidator.Result.OK;
        // Optionally restore the block data
        if (restoreTool != null) {
            ByteBuffer buf = backupData.getDataBuffer();
            // The restore may move the buffer's position; the finally block puts it back for every
            // outcome, so the caller gets the buffer at its original position.
            int originalPos = buf.position();
            try {
                restoreTool.restoreBackupData(backupData, blockHandler, false);
            }
            catch (RestoreTool.BlockChecksumFailedException e) {
                // CHECKSUM FAILED! block DATA is corrupt/bad.
                log.info("BV:: BLOCK RESTORE CHECKSUM ERROR! " + e);
                result = IBlockArchive.IBlockValidator.Result.SOURCE_CHECKSUM_FAILED;
            }
            catch (CompressionIOException e) {
                log.info("BV:: BLOCK RESTORE COMPRESSION ERROR! " + backupData + ", " + e);
                result = IBlockArchive.IBlockValidator.Result.RESTORE_FAILED;
            }
            catch (CryptoException e) {
                log.info("BV:: BLOCK RESTORE CRYPTO ERROR! " + backupData + ", " + e);
                result = IBlockArchive.IBlockValidator.Result.RESTORE_FAILED;
            }
            catch (Exception e) {
                // Any other exception is wrapped so its stack trace is logged, and it is reported
                // as RESTORE_FAILED instead of propagating to the caller.
                DebugException d = new DebugException("Exception validating block data! " + backupData + ", " + e, e);
                log.warn(d.getMessage(), d);
                result = IBlockArchive.IBlockValidator.Result.RESTORE_FAILED;
            }
            finally {
                buf.position(originalPos);
            }
        }
        return result;
    }

}
