/*
 * Pairs a SecureBackupFile with an optional FileHistory and converts the pair to and from one byte
 * layout, the file record followed directly by the history bytes. The buffer constructor reads the
 * file record first, then takes every remaining byte as history, so the buffer must end where this
 * record ends.
 */
package com.renrilin.backup.manifest;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

public class BackupFileHistory implements Serializable {
    private static final long serialVersionUID = -5836679468960720591L;
    
    private final SecureBackupFile backupFile;
    // note: file history may be null
    private final FileHistory fileHistory;
    
    public BackupFileHistory(SecureBackupFile backupFile, FileHistory fileHistory) {
        this.backupFile = backupFile;
        this.fileHistory = fileHistory;
    }
    
    public BackupFileHistory(ByteBuffer buf) throws Exception {
        backupFile = new SecureBackupFile(buf);
        
        // An empty remainder means no history was written, which is how toBytes encodes a null
        // history.
        int remaining = buf.remaining();
        if (remaining > 0) {
            byte[] fhdata = new byte[remaining];
            buf.get(fhdata);
            fileHistory = new FileHistory(fhdata);
        }
        else {
            fileHistory = null;
        }
    }
    
    public SecureBackupFile getBackupFile() {
        return backupFile;
    }
    
    public FileHistory getFileHistory() {
        return fileHistory;
    }
    
    public byte[] toBytes() throws IOException {
        byte[] bfBytes = backupFile.toBytes();
        ByteBuffer fhBytes = fileHistory != null ? fileHistory.toBytes() : 
            ByteBuffer.allocate(0);
        // Sizing to exactly both parts lets array() return the serialized bytes with no trailing
        // padding.
        ByteBuffer buf = ByteBuffer.allocate(bfBytes.length + fhBytes.remaining());
        buf.put(bfBytes).put(fhBytes);
        return buf.array();
    }
}
