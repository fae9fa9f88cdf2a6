/*
 * Holds Mac catalog metadata for one file: dates in milliseconds, owner and group ids, access
 * mode, node flags, and Finder type, creator and flags. fromFSCatalogInfo captures these values
 * from an FSCatalogInfo, and toFSCatalogInfo writes them back into one. toFinderInfo serializes
 * the Finder fields into a byte buffer. The handler fills an instance when reading a file and
 * reads it back when restoring.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.mac.io.FileManager;
import com.renrilin.os.metadata.AMetadata;
import com.renrilin.utils.Os;

import java.nio.ByteBuffer;
import java.util.Date;

public class MacMetadataV1 extends AMetadata {

    private static final long serialVersionUID = -7702684322066369361L;

    private int nodeFlags;
    /**
     * Each date is held as epoch milliseconds from Date.getTime and rebuilt as a Date by
     * toFSCatalogInfo.
     */
    private long createDate; // milli
    private long contentModDate; // milli
    private long attributeModDate; // milli
    private long accessDate; // milli
    private long backupDate; // milli
    private long userID;
    private long groupID;
    private short userAccess;
    /**
     * A value of 0 makes the handler skip ownership and, when not running as root, postpone the
     * item.
     */
    private int mode;
    /**
     * Type and creator are stored as long values, but only their low 32 bits reach the Finder info
     * bytes.
     */
    private long fileType;
    private long fileCreator;
    private int finderFlags;

    @Override
    public short getMetadataId() {
        return 29871;
    }

    @Override
    public Os getOsCode() {
        return Os.Macintosh;
    }

    public int getNodeFlags() {
        return nodeFlags;
    }

    public void setNodeFlags(int nodeFlags) {
        this.nodeFlags = nodeFlags;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public long getContentModDate() {
        return contentModDate;
    }

    public void setContentModDate(long contentModDate) {
        this.contentModDate = contentModDate;
    }

    public long getAttributeModDate() {
        return attributeModDate;
    }

    public void setAttributeModDate(long attributeModDate) {
        this.attributeModDate = attributeModDate;
    }

    public long getAccessDate() {
        return accessDate;
    }

    public void setAccessDate(long accessDate) {
        this.accessDate = accessDate;
    }

    public long getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(long backupDate) {
        this.backupDate = backupDate;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public long getGroupID() {
        return groupID;
    }

    public void setGroupID(long groudID) {
        this.groupID = groudID;
    }

    public short getUserAccess() {
        return userAccess;
    }

    public void setUserAccess(short userAccess) {
        this.userAccess = userAccess;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getFileType() {
        return fileType;
    }

    public void setFileType(long fileType) {
        this.fileType = fileType;
    }

    public long getFileCreator() {
        return fileCreator;
    }

    public void setFileCreator(long fileCreator) {
        this.fileCreator = fileCreator;
    }

    public int getFinderFlags() {
        return finderFlags;
    }

    public void setFinderFlags(int finderFlags) {
        this.finderFlags = finderFlags;
    }

    /**
     * Writes 10 bytes in the buffer's byte order, which is big-endian unless changed: the low 32
     * bits of type, then of creator, then the low 16 bits of the flags. For example, finderFlags
     * 0x12345 is written as the short 0x2345.
     */
    public void toFinderInfo(ByteBuffer b) {
        b.putInt((int) fileType);
        b.putInt((int) fileCreator);
        b.putShort((short) finderFlags);
    }

    /**
     * Each date getter must return a non-null Date, because getTime is called on each. The access
     * date in info is not read at all.
     */
    void fromFSCatalogInfo(FileManager.FSCatalogInfo info) throws Exception {
        nodeFlags = info.getNodeFlags();
        createDate = info.getCreateDate().getTime();
        contentModDate = info.getContentModDate().getTime();
        attributeModDate = info.getAttributeModDate().getTime();
        // access date copies the content mod date
        accessDate = contentModDate;
        backupDate = info.getBackupDate().getTime();
        userID = info.getPermissions().getUserID();
        groupID = info.getPermissions().getGroupID();
        // permission access mode flags
        userAccess = info.getPermissions().getUserAccess();
        mode = info.getPermissions().getMode();
        // file type
        fileType = info.getFinderInfo().getFileType();
        fileCreator = info.getFinderInfo().getFileCreator();
        finderFlags = info.getFinderInfo().getFinderFlags();
    }

    /**
     * Writes every field into info. For values captured by fromFSCatalogInfo, the access date
     * written equals the content modification date.
     */
    public void toFSCatalogInfo(FileManager.FSCatalogInfo info) throws Exception {
        info.setNodeFlags(nodeFlags);
        info.setCreateDate(new Date(createDate));
        info.setContentModDate(new Date(contentModDate));
        info.setAttributeModDate(new Date(attributeModDate));
        info.setAccessDate(new Date(accessDate));
        info.setBackupDate(new Date(backupDate));
        info.getPermissions().setUserId(userID);
        info.getPermissions().setGroupId(groupID);
        info.getPermissions().setUserAccess(userAccess);
        info.getPermissions().setMode(mode);
        info.getFinderInfo().setFileType(fileType);
        info.getFinderInfo().setFileCreator(fileCreator);
        info.getFinderInfo().setFinderFlags(finderFlags);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("MacMetadataV1[");
        b.append("nodeFlags = ").append(nodeFlags);
        b.append(", createDate = ").append(createDate);
        b.append(", contentModDate = ").append(contentModDate);
        b.append(", attributeModDate = ").append(attributeModDate);
        b.append(", accessDate = ").append(accessDate);
        b.append(", backupDate = ").append(backupDate);
        b.append(", userID = ").append(userID);
        b.append(", groupID = ").append(groupID);
        b.append(", userAccess = ").append(userAccess);
        b.append(", mode = ").append(mode);
        b.append(", fileType = ").append(fileType);
        b.append(", fileCreator = ").append(fileCreator);
        b.append(", finderFlags = ").append(finderFlags);
        b.append("]");
        return b.toString();
    }

}
