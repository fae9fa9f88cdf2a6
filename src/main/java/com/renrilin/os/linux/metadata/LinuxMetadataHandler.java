package com.renrilin.os.linux.metadata;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;

import jtux.UFile;

public class LinuxMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(LinuxMetadataHandler.class.getName());

    /**
     * lstat reports a symlink's own owner, group and mode, not its target's. Returns null if lstat
     * gives null.
     */
    public AMetadata getMetadata(File file) throws Exception {
        LinuxMetadataV1 meta = new LinuxMetadataV1();

        // collect metadata
        UFile.s_stat stat = PosixFileCommands.lstat(file);
        if (stat == null) {
            return null;
        }
        meta.setUid(stat.st_uid);
        meta.setGid(stat.st_gid);
        meta.setMode(stat.st_mode);

        return meta;
    }

    /**
     * For Linux metadata, a chmod that a non-root process may not be able to apply is put off:
     * applied is cleared and deferred is set so a later call can finish it.
     */
    public void applyMetadata(MetadataItem item) throws Exception {
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        // determine if metadata is for a LINUX file
        if (metadata instanceof LinuxMetadataV1) {
            item.setApplied(true);
            LinuxMetadataV1 linuxMetadata = (LinuxMetadataV1) metadata;
            // chown is always attempted, even as non-root; it may fail
            PosixFileCommands.lchown(file, linuxMetadata.getUid(), linuxMetadata.getGid());
            if (item.getFileType() != 4) { // don't chmod symlinks
                if (item.isDeferred() == false) {
                    // if we're running as non-root (uid 0),
                    // and the mode is not 7xx or x7x or xx7
                    // then we may not be able to chmod the file
                    if (!PosixFileCommands.isUserWritable(linuxMetadata.getMode()) && PosixProcessCommands.getuid() > 0) {
                        item.setApplied(false);
                        item.setDeferred(true);
                        return;
                    }
                } else {
                    item.setDeferred(false); // reattempting metadata setting
                    // this time
                }
                // Reached for root, for owner-writable modes, and on the deferred second call.
                PosixFileCommands.chmod(file, linuxMetadata.getMode());
            }
        }// determine if metadata is MacMetadataV1, setting relevant metadata
        else if (metadata instanceof MacMetadataV1) {
            // Set any mac specific metadata: AFP ACL, Apple Type and Creator,
            // etc.
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            // Mac metadata goes into AppleDouble attributes; owner and mode are not touched here.
            MacMetadataHandler.addAttributesToAppleDouble(file, macMetadata);
        } else {
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }

}
