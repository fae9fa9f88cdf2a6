/*
 * Extends version 2 with inode, hard link count, BSD flags, special device id and the extended
 * attributes as one byte array, and returns its own metadata id. The setters and getters only
 * write and read their fields; the byte array is stored and returned as the same array, not
 * copied.
 */
package com.renrilin.os.mac.metadata;

/**
 * Version 2 plus what lstat and the extended attributes give: inode, hard link count, BSD flags,
 * special device id and the flattened xattrs (XAttrs.toBytes()).
 */
public class MacMetadataV3 extends MacMetadataV2 {

    private static final long serialVersionUID = 1L;

    private long inode;
    private int hardLinkCount;
    private int bsdFlags;
    private long specialDeviceId;
    private byte[] xattrs;

    @Override
    public short getMetadataId() {
        return 29873;
    }

    /**
     * getInode and getHardLinkCount override superclass methods, so callers holding a version 1 or
     * 2 reference get these stored values from a version 3 object.
     */
    @Override
    public long getInode() {
        return inode;
    }

    public void setInode(long inode) {
        this.inode = inode;
    }

    @Override
    public int getHardLinkCount() {
        return hardLinkCount;
    }

    public void setHardLinkCount(int hardLinkCount) {
        this.hardLinkCount = hardLinkCount;
    }

    public int getBsdFlags() {
        return bsdFlags;
    }

    public void setBsdFlags(int bsdFlags) {
        this.bsdFlags = bsdFlags;
    }

    public long getSpecialDeviceId() {
        return specialDeviceId;
    }

    public void setSpecialDeviceId(long specialDeviceId) {
        this.specialDeviceId = specialDeviceId;
    }

    public byte[] getXattrs() {
        return xattrs;
    }

    public void setXattrs(byte[] xattrs) {
        this.xattrs = xattrs;
    }

    @Override
    public String toString() {
        // Prints only the xattr byte count, with 0 for null, rather than the bytes themselves.
        return super.toString() + "[inode = " + inode + ", hardLinkCount = " + hardLinkCount + ", bsdFlags = "
            + bsdFlags + ", specialDeviceId = " + specialDeviceId + ", xattrs = "
            + (xattrs != null ? xattrs.length : 0) + " bytes]";
    }
}
