/*
 * Captures Mac file metadata and restores it onto output files. getMetadata builds a MacMetadataV3
 * from catalog info, then adds lstat fields and extended attributes when a Darwin platform is
 * present, plus ACL text. applyMetadata writes this data back in a fixed order and may postpone an
 * item to a later pass. Other methods recreate hard links, device nodes and FIFOs from stored
 * metadata, and add Finder info to an AppleDouble file. A null darwinPlatform makes every step
 * that needs it be skipped rather than fail.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.jna.DarwinPlatform;
import com.renrilin.jna.PlatformException;
import com.renrilin.jna.PlatformFactory;
import com.renrilin.jna.types.DarwinStat;
import com.renrilin.jna.types.XAttrs;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.os.mac.acl.ACLUtil;
import com.renrilin.os.mac.appledouble.AppleDouble;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.mac.spotlight.Spotlight;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.os.metadata.AMetadataHandler;
import com.renrilin.os.metadata.MetadataItem;
import com.renrilin.os.metadata.ResourceFile;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.os.posix.PosixProcessCommands;

import java.io.File;
import java.nio.ByteBuffer;

public class MacMetadataHandler extends AMetadataHandler {

    private static final Logger log = LoggerFactory.getLogger(MacMetadataHandler.class.getName());

    /**
     * May be null; each use below checks it first.
     */
    private final DarwinPlatform darwinPlatform;
    private final Spotlight spotlight;

    public MacMetadataHandler() {
        darwinPlatform = PlatformFactory.getDarwinPlatform();
        spotlight = Spotlight.getInstance();
    }

    public boolean isSupported(FileStat fileStat) {
        byte fileType = fileStat.getFileType();
        // Accepts file type codes 0 through 7 inclusive; negative values and 8 or above are
        // unsupported.
        return fileType >= 0 && fileType <= 7;
    }

    public boolean isExcluded(FileStat fileStat) {

        // The Spotlight instance is shared, so this lock serializes queries from every caller that
        // goes through here.
        synchronized (spotlight) {
            boolean excludedFromBackup = spotlight.isExcludedFromBackup(fileStat.getSafePath());
            if (excludedFromBackup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty array, for a directory or an empty resource fork. Otherwise it
     * returns a one-element array holding the resource fork.
     */
    public ResourceFile[] getResourceFiles(File file) {
        ResourceFile[] metadataFiles = null;
        if (!file.isDirectory()) {
            ResourceForkFile resourceForkFile = ResourceForkFile.getInstance(file);
            if (resourceForkFile.length() > 0) {
                metadataFiles = new ResourceFile[]{resourceForkFile};
            }
        }
        return metadataFiles;
    }

    /**
     * Returns null when no catalog info is found. Catalog fields are always filled, while inode,
     * BSD flags, link count, device id, xattrs and ACL text are added only when available.
     */
    public AMetadata getMetadata(File file) throws Exception {
        MacMetadataV3 meta = new MacMetadataV3();
        FileManager.FSCatalogInfo info = FileManager.getInstance().getCatalogInfo(file);
        if (info != null) {
            meta.fromFSCatalogInfo(info);
            if (darwinPlatform != null) {
                String path = file.getPath();
                DarwinStat lstat = darwinPlatform.lstat(path);
                if (lstat != null) {
                    meta.setInode(lstat.getInode());
                    meta.setBsdFlags(lstat.getStFlags());
                    meta.setHardLinkCount(lstat.getHardLinkCount());
                    meta.setSpecialDeviceId(lstat.getSpecialDeviceId());
                }
                // Extended attributes are stored only when at least one exists, so an empty set
                // leaves the field unset.
                XAttrs xattrs = darwinPlatform.getXAttrs(path, true);
                if (xattrs != null && xattrs.size() > 0) {
                    meta.setXattrs(xattrs.toBytes());
                }
            }
            String aclText = ACLUtil.getInstance().getACLAsText(file);
            if (aclText != null) {
                meta.setAclText(aclText);
            }
            return meta;
        }
        return null;
    }

    /**
     * Handles MacMetadataV1 values and their subtypes; anything else is logged at trace level and
     * skipped.
     */
    public void applyMetadata(MetadataItem item) throws Exception {
        File file = item.getOutputFile();
        AMetadata metadata = item.getMetadata();
        if (metadata instanceof MacMetadataV1) {
            item.setApplied(true); // so we don't try again on next interation - we only care if it fails with an exception
            MacMetadataV1 macMetadata = (MacMetadataV1) metadata;
            FileManager fm = FileManager.getInstance();
            FileManager.FSCatalogInfo info = fm.newCatalogInfo();
            macMetadata.toFSCatalogInfo(info);
            int mode = macMetadata.getMode();
            // defer if the file is locked, or if we are running as non-root and the file is not user-writable
            if (!item.isDeferred()) {
                // On the first pass, postpones the item when the file is locked, or when the
                // process is not root and the mode is 0 or not user-writable. For example, mode 0
                // under uid 501 is postponed, while the same item under uid 0 goes ahead. On the
                // deferred pass this check is skipped and the item is applied.
                if (info.isLocked() || ((mode <= 0 || !PosixFileCommands.isUserWritable(mode)) && PosixProcessCommands.getuid() > 0)) { 
                    // mark it as deferred so that it can be applied again later
                    item.setApplied(false);
                    item.setDeferred(true);
                    return;
                }
            } else {
                item.setDeferred(false); // the deferred item is being applied now
            }
            // ACL text and extended attributes are written before the catalog info.
            if (metadata instanceof MacMetadataV2) {
                MacMetadataV2 macMetadata2 = (MacMetadataV2) metadata;
                String aclText = macMetadata2.getAclText();
                if (aclText != null) {
                    ACLUtil.getInstance().setACLFromText(file, aclText);
                }
            }
            if (metadata instanceof MacMetadataV3) {
                MacMetadataV3 macMetadata3 = (MacMetadataV3) metadata;
                if (darwinPlatform != null) {
                    byte[] xattrsBytes = macMetadata3.getXattrs();
                    if (xattrsBytes != null) {
                        XAttrs xattrs = new XAttrs(xattrsBytes);
                        darwinPlatform.setXAttrs(file.getPath(), xattrs);
                    }
                }
            }
            // Ownership is set only for a positive mode, so metadata with mode 0 leaves the output
            // file's current owner in place.
            if (mode > 0) {
                fm.setCatalogInfoOwnership(file, info);
            } else {
                log.debug("Permission mode is 0, not setting ownership for " + file);
            }
            fm.setCatalogInfo(file, info);
            if (metadata instanceof MacMetadataV3) {
                MacMetadataV3 macMetadata3 = (MacMetadataV3) metadata;
                // NOTE: since this can lock a file, we do it after any write operations
                if (darwinPlatform != null) {
                    int bsdFlags = macMetadata3.getBsdFlags();
                    // Only positive flag values are applied, so a stored 0 never clears flags
                    // already on the file.
                    if (bsdFlags > 0) {
                        darwinPlatform.lchflags(file.getPath(), bsdFlags);
                    }
                }
            }
        } else {
            log.trace("Unsupported metadata type for file=" + file + ", metadata=" + metadata);
        }
    }

    /**
     * Returns true only when link succeeds for V3 metadata with a platform present. Null metadata,
     * another type or a PlatformException all give false.
     */
    public boolean createHardlink(MetadataItem item, File sourceFile) {
        AMetadata metadata = item.getMetadata();
        if (metadata == null) {
            return false;
        }
        if (metadata instanceof MacMetadataV3 && darwinPlatform != null) {
            try {
                darwinPlatform.link(sourceFile.getPath(), item.getOutputFile().getPath());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating hardlink! " + e);
            }
        }
        return false;
    }

    public boolean createDevice(MetadataItem item) {
        // Device nodes are created only as root; any uid above 0 returns false before the metadata
        // is examined.
        if (PosixProcessCommands.getuid() > 0) {
            return false;
        }
        AMetadata metadata = item.getMetadata();
        if (metadata == null) {
            return false;
        }
        if (metadata instanceof MacMetadataV3 && darwinPlatform != null) {
            MacMetadataV3 meta3 = (MacMetadataV3) metadata;
            try {
                // The mode is narrowed to short and the device id to int, so only their low bits
                // are passed.
                darwinPlatform.mknod(item.getOutputFile().getPath(), (short) meta3.getMode(), (int) meta3.getSpecialDeviceId());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating device! " + e);
            }
        }
        return false;
    }

    public boolean createFIFO(MetadataItem item) {
        AMetadata metadata = item.getMetadata();
        if (metadata == null) {
            return false;
        }
        // Unlike the link and device methods, this accepts any MacMetadataV1 and has no root
        // check.
        if (metadata instanceof MacMetadataV1 && darwinPlatform != null) {
            MacMetadataV1 meta1 = (MacMetadataV1) metadata;
            try {
                darwinPlatform.mkfifo(item.getOutputFile().getPath(), (short) meta1.getMode());
                return true;
            } catch (PlatformException e) {
                log.warn("Exception creating FIFO! " + e);
            }
        }
        return false;
    }

    public static void addAttributesToAppleDouble(File file, MacMetadataV1 macMetadata) throws Exception {
        addFinderInfoToAppleDouble(file, macMetadata);
    }

    /**
     * Writes the Finder info of the metadata as an entry of the AppleDouble file.
     *
     * @param file
     * @throws Exception
     */
    public static void addFinderInfoToAppleDouble(File file, MacMetadataV1 macMetadata) throws Exception {
        ByteBuffer buf = ByteBuffer.allocate(32); // always 32 bytes
        // toFinderInfo fills 10 of the 32 bytes; the other 22 stay zero because allocate
        // zero-fills the buffer.
        macMetadata.toFinderInfo(buf);
        AppleDouble.addEntry(file, 9, buf.array());
    }

}
