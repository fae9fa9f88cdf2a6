/*
 * Reads and writes File Manager catalog metadata and lists mounted volumes by calling native
 * functions through the library handle inherited from AMacFileUtility. getVolumes walks volume
 * indexes through FSGetVolumeInfo and keeps only roots at "/" or under "/Volumes/". getCatalogInfo
 * fills an FSCatalogInfo structure for a file's FSRef, and the private setCatalogInfo writes one
 * back. A read-modify-write such as setLocked must therefore read first and then write the same
 * structure. The nested Structure classes mirror native record layouts member by member, with
 * padding that depends on the architecture, so their member order must not change. One eagerly
 * built instance is shared through getInstance.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DataBuffer;
import com.jniwrapper.Function;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.ShortInt;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt16;
import com.jniwrapper.UInt32;
import com.jniwrapper.UInt64;
import com.jniwrapper.UInt8;
import com.jniwrapper.macosx.cocoa.mactypes.SInt16;
import com.jniwrapper.macosx.cocoa.mactypes.SInt32;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * OS level informational calls
 *
 */
public class FileManager extends AMacFileUtility {
    private static final Logger log = LoggerFactory.getLogger(FileManager.class.getName());
    /**
     * Built once when the class loads; the private constructor leaves getInstance as the only way
     * to reach it.
     */
    private static final FileManager instance = new FileManager();

    /**
     * Passed as the volume number to FSGetVolumeInfo so that volumes are looked up by index.
     */
    final static short kFSInvalidVolumeRefNum = 0;

    // No such volume
    private static final int nsvErr = -35;

    /**
     * Equals kFSCatInfoGettableInfo below (0x3FFFF), so every gettable field is requested in one
     * call.
     */
    static final int	GET_CATALOG_INFO  = 262143;  /* Returns textEncodingHint, nodeFlags, volume, parentDirID, ...*/
    /**
     * Equals kFSCatInfoSettableInfo below (0x1FE3): text encoding, node flags, all five dates,
     * permissions and both finder info blocks.
     */
    static final int 	SET_CATALOG_INFO  = 8163;

    private FileManager() {}

    public static FileManager getInstance() {
        return instance;
    }

    /**
     * FSCatalogInfo is an inner class, so it needs an enclosing FileManager; this gives callers
     * one bound to the singleton without the qualified new syntax.
     */
    public FSCatalogInfo newCatalogInfo() {
        return new FSCatalogInfo();
    }

    /**
     * Get a list of {@link Volume} objects for all the mounted volumes.
     * @return The list of mounted volumes.
     */
    public List<Volume> getVolumes() {
        // Each call queries the system again, so the list reflects the volumes mounted at that
        // moment and nothing is cached.
        List<Volume> volumes = new ArrayList<Volume>();

        // Every out-structure below is allocated once and reused on each iteration, so each call
        // overwrites the previous volume's name and root.
        Function f = library.getFunction("FSGetVolumeInfo");
        SInt16 osErr = new SInt16();
        SInt16 actualVolume = new SInt16();
        HFSUniStr255 volumeName = new HFSUniStr255();
        FSRef rootDirectory = new FSRef();
		/*
			The volume info is an index, starting at 1, so we start at zero and preincrement before we start. If
			there are no mounted volumes, or if the first one is generally broken, we theoretically should never retrieve
			a volume name.
		*/
        int volumeIndex = 0;

        // The loop relies on osErr starting at zero; the first pass then calls with index 1.
        while(osErr.getValue() == 0) {
            // keep going while no error

            f.invoke(
                osErr,
                new Parameter[] {
                    new SInt16(kFSInvalidVolumeRefNum),
                    new UInt32(++volumeIndex),
                    new Pointer(actualVolume),
                    new UInt32(),
                    new Pointer(null, true), // info
                    new Pointer(volumeName),
                    new Pointer(rootDirectory)
                });
            // The branches below stop on nsvErr, which marks the end of the index range, and on
            // any other nonzero error as well; only a zero result records a volume.
            log.trace("osErr=" + osErr);
            if(osErr.getValue() != nsvErr) {
                if(osErr.getValue() == 0) {
                    // grab the Java equivalent of the path and return an array of it
                    String rootPath = getPathFromFSRef(rootDirectory);
                    // Filters out roots that are neither the boot volume nor a mount under
                    // /Volumes, for example a root at "/dev" is skipped while "/Volumes/Backup" is
                    // kept.
                    if(rootPath.equals("/") || rootPath.startsWith("/Volumes/")) {
                        // The Volume takes the Unicode volume name reported by the system, which
                        // can differ from the last path component of its root.
                        Volume vol = new Volume(volumeName.getUnicodeString(), new File(rootPath));
                        volumes.add(vol);
                    }
                }
                else {
                    break;
                }
            }
            else {
                // no more volumes, we all done
                break;
            }
        }
        return volumes;
    }

    /**
     * Rebuilds the whole volume list on every call and compares with File.equals, so dir must name
     * the root in the same path form that getPathFromFSRef produced, e.g. "/Volumes/Backup".
     */
    public boolean isValidVolume(File dir) {
        List<Volume> volumes = getVolumes();
        for(Volume volume : volumes) {
            if(volume.getRootDir().equals(dir)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when no FSRef can be had for the file or when the catalog read fails. Otherwise
     * all gettable fields are requested and the filled structure is returned.
     */
    public FSCatalogInfo getCatalogInfo(File file) {
        Function f = library.getFunction("FSGetCatalogInfo");

        SInt16 osErr = new SInt16();
        // A missing FSRef is reported as null to the caller rather than as an error code.
        FSRef fsRef = super.getFSRef(file);
        if(fsRef == null) {
            return null;
        }
        UInt32 whichInfo = new UInt32(FileManager.GET_CATALOG_INFO);
        FSCatalogInfo fsCatalogInfo = new FSCatalogInfo();

        // The three trailing null pointers decline the optional outputs, so only fsCatalogInfo is
        // filled by the call.
        f.invoke(
            osErr,
            new Parameter[] {
                new Pointer(fsRef),
                whichInfo,
                new Pointer(fsCatalogInfo),
                new Pointer(null, true), // pointer as null
                new Pointer(null, true), // pointer as null
                new Pointer(null, true), // pointer as null
            });

        log.trace("osErr=" + osErr);
        // Any nonzero status discards the partly filled structure, so callers only see info from a
        // successful read.
        if(osErr.getValue() != 0) {
            return null;
        }

        return fsCatalogInfo;
    }

    /**
     * Writes with the SET_CATALOG_INFO mask; returns the native status, 0 on success, or -1 when
     * no FSRef can be obtained.
     */
    public long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, false);
    }

    /**
     * Writes only permissions together with the ownership flag, so the userID, groupID and mode in
     * fsCatalogInfo's permissions are what get applied.
     */
    public long setCatalogInfoOwnership(File file, FSCatalogInfo fsCatalogInfo) {
        return setCatalogInfo(file, fsCatalogInfo, true);
    }

    private long setCatalogInfo(File file, FSCatalogInfo fsCatalogInfo, boolean ownership) {
        Function f = library.getFunction("FSSetCatalogInfo");

        SInt16 osErr = new SInt16();
        FSRef fsRef = super.getFSRef(file);
        if(fsRef == null) {
            return -1; // failed
        }
        // With ownership set, kFSCatInfoSetOwnership (0x100000) is passed with kFSCatInfoPermissions. Otherwise
        // SET_CATALOG_INFO writes every settable field of fsCatalogInfo, not just the ones a
        // caller changed.
        UInt32 whichInfo = new UInt32(ownership?(CatalogInfoBitmaps.kFSCatInfoSetOwnership | CatalogInfoBitmaps.kFSCatInfoPermissions):SET_CATALOG_INFO);

        f.invoke(
            osErr,
            new Parameter[] {
                new Pointer(fsRef),
                whichInfo,
                new Pointer(fsCatalogInfo),
            });

        log.trace("osErr=" + osErr);

        // The status is widened to long; zero means success, and any negative value besides the -1
        // returned above comes from the native call.
        return osErr.getValue();
    }

    /**
     * Mirrors the native catalog info record; init registers the members in declaration order, and
     * that order fixes their offsets in native memory.
     */
    public class FSCatalogInfo extends Structure {
        private final UInt16 nodeFlags = new UInt16();

        private final SInt16 volume = new SInt16();

        private final UInt32 parentDirID = new UInt32();
        private final UInt32 nodeID = new UInt32();
        private final UInt8 sharingFlags = new UInt8();
        private final UInt8 userPrivileges = new UInt8();
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 reserved2 = new UInt8();

        private final UTCDateTime createDate = new UTCDateTime();
        private final UTCDateTime contentModDate = new UTCDateTime();
        private final UTCDateTime attributeModDate = new UTCDateTime();
        private final UTCDateTime accessDate = new UTCDateTime();
        private final UTCDateTime backupDate = new UTCDateTime();

        private final FSPermissionInfo permissions = new FSPermissionInfo();
        private final FileInfo finderInfo = new FileInfo();
        private final ExtendedFileInfo extFinderInfo = new ExtendedFileInfo();

        private final UInt64 dataLogicalSize = new UInt64();
        private final UInt64 dataPhysicalSize = new UInt64();
        private final UInt64 rsrcLogicalSize = new UInt64();
        private final UInt64 rsrcPhysicalSize = new UInt64();

        private final UInt32 valence = new UInt32();
        private final UInt32 textEncodingHint = new UInt32();
        /**
         * Trailing padding of 4 bytes on 64-bit and none otherwise, so the structure's total size
         * matches the native record on each architecture.
         */
        private final Parameter buf = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 4 : 0]);


        public FSCatalogInfo() {
            super.init(
                new Parameter[] {
                    nodeFlags, volume, parentDirID, nodeID, sharingFlags, userPrivileges, reserved1, reserved2,
                    createDate, contentModDate, attributeModDate, accessDate, backupDate, permissions, finderInfo, extFinderInfo,
                    dataLogicalSize, dataPhysicalSize, rsrcLogicalSize, rsrcPhysicalSize, valence, textEncodingHint, buf
                }
            );
        }

        /**
         * Prints the structure's raw bytes, read from nodeFlags' data buffer starting at this
         * structure's offset for its full length.
         */
        public void bufInfo() {
            int dataBufferOffset = getDataBufferOffset();
            System.out.println("buf: offset=" + dataBufferOffset);
            int length = getLength();
            System.out.println("buf: length=" + length);
            DataBuffer dataBuffer = nodeFlags.getDataBuffer();
            byte[] bytes = dataBuffer.readByteArray(dataBufferOffset, length);
            System.out.println("buf: bytes=" + Arrays.toString(bytes));
        }

        public int getNodeFlags() {
            // The unsigned 16-bit value always fits in an int.
            return (int)nodeFlags.getValue();
        }

        public void setNodeFlags(long value) {
            this.nodeFlags.setValue(value);
        }

        /**
         * Tests bit 0 of the node flags.
         */
        public boolean isLocked() {
            return (getNodeFlags() & NodeFlags.kFSNodeLockedMask) != 0;
        }

        /**
         * Sets or clears only the locked bit and keeps every other flag bit; for flags 0x5,
         * unlocking yields 0x4 and locking 0x4 yields 0x5.
         */
        public void setLocked(boolean locked) {
            int nodeFlags = getNodeFlags();
            if(locked) {
                nodeFlags |= NodeFlags.kFSNodeLockedMask;
            }
            else {
                nodeFlags &= ~NodeFlags.kFSNodeLockedMask;
            }
            setNodeFlags(nodeFlags);
        }

        public long getParentDirID() {
            return this.parentDirID.getValue();
        }

        public long getNodeID() {
            return this.nodeID.getValue();
        }

        public short getSharingFlags() {
            return (short)sharingFlags.getValue();
        }

        public short getUserPrivileges() {
            return (short)userPrivileges.getValue();
        }

        public Date getCreateDate() {
            return getDateFromUTCDateTime(this.createDate);
        }

        public void setCreateDate(Date date) {
            // Copies the 64-bit value into the member that init registered, because the
            // structure's memory is bound to that object.
            this.createDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getContentModDate() {
            return getDateFromUTCDateTime(this.contentModDate);
        }

        public void setContentModDate(Date date) {
            this.contentModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getAttributeModDate() {
            return getDateFromUTCDateTime(this.attributeModDate);
        }

        public void setAttributeModDate(Date date) {
            this.attributeModDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getAccessDate() {
            return getDateFromUTCDateTime(this.accessDate);
        }

        public void setAccessDate(Date date) {
            this.accessDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        public Date getBackupDate() {
            return getDateFromUTCDateTime(this.backupDate);
        }

        public void setBackupDate(Date date) {
            this.backupDate.set64BitValue(getUTCDateTimeFromDate(date).get64BitValue());
        }

        /**
         * Returns the live nested structure, so changes made through it land in this catalog info
         * and are written by the next setCatalogInfo call.
         */
        public FSPermissionInfo getPermissions() {
            return this.permissions;
        }

        public FileInfo getFinderInfo() {
            return this.finderInfo;
        }

        public ExtendedFileInfo getExtFinderInfo() {
            return this.extFinderInfo;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSCatalogInfo[");
            buffer.append("nodeFlags = ").append(getNodeFlags());
            buffer.append(", parentDirID = ").append(getParentDirID());
            buffer.append(", nodeID = ").append(getNodeID());
            buffer.append(", sharingFlags = ").append(getSharingFlags());
            buffer.append(", userPrivileges = ").append(getUserPrivileges());
            buffer.append(", createDate = ").append(getCreateDate());
            buffer.append(", contentModDate = ").append(getContentModDate());
            buffer.append(", attributeModDate = ").append(getAttributeModDate());
            buffer.append(", accessDate = ").append(getAccessDate());
            buffer.append(", backupDate = ").append(getBackupDate());
            buffer.append(", permissions = ").append(getPermissions());
            buffer.append(", finderInfo = ").append(getFinderInfo());
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Native permission record; reserved2 pads it to a size that is 8 bytes longer on 64-bit and 4
     * bytes longer otherwise.
     */
    public class FSPermissionInfo extends Structure {
        private final UInt32 userID = new UInt32();
        private final UInt32 groupID = new UInt32();
        private final UInt8 reserved1 = new UInt8();
        private final UInt8 userAccess = new UInt8();
        private final UInt16 mode = new UInt16();
        private final Parameter reserved2 = new PrimitiveArray(new byte[SystemProperties.isArch64bit() ? 8 : 4]);

        public FSPermissionInfo() {
            super.init(
                new Parameter[] {
                    userID, groupID, reserved1, userAccess, mode, reserved2
                }
            );
        }

        public long getUserID() {
            return userID.getValue();
        }

        /**
         * Only affects the file when written back with setCatalogInfoOwnership, which passes the
         * ownership flag.
         */
        public void setUserId(long id) {
            userID.setValue(id);
        }

        public long getGroupID() {
            return groupID.getValue();
        }

        public void setGroupId(long id) {
            groupID.setValue(id);
        }

        public short getUserAccess() {
            return (short)userAccess.getValue();
        }

        public void setUserAccess(short value) {
            this.userAccess.setValue(value);
        }

        public int getMode() {
            return (int)mode.getValue();
        }

        public void setMode(int mode) {
            this.mode.setValue(mode);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FSPermissionInfo[");
            buffer.append("userID = ").append(getUserID());
            buffer.append(", groupID = ").append(getGroupID());
            buffer.append(", userAccess = ").append(getUserAccess());
            buffer.append(", mode = ").append(getMode());
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Native finder info record; its member order and sizes fix the layout embedded in
     * FSCatalogInfo.
     */
    public class FileInfo extends Structure {
        private final UInt32 fileType = new UInt32();
        private final UInt32 fileCreator = new UInt32();
        private final UInt16 finderFlags = new UInt16();
        /**
         * Kept in the layout for its size only and has no accessors.
         */
        private final Point location = new Point();
        private final UInt16 reservedField = new UInt16();

        public FileInfo() {
            super.init(
                new Parameter[] {
                    fileType, fileCreator, finderFlags, location, reservedField
                }
            );
        }

        public long getFileType() {
            return this.fileType.getValue();
        }

        public void setFileType(long value) {
            this.fileType.setValue(value);
        }

        public long getFileCreator() {
            return this.fileCreator.getValue();
        }

        public void setFileCreator(long value) {
            this.fileCreator.setValue(value);
        }

        public int getFinderFlags() {
            return (int)this.finderFlags.getValue();
        }

        public void setFinderFlags(int value) {
            this.finderFlags.setValue(value);
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FileInfo[");
            buffer.append("fileType = ").append(getFileType());
            buffer.append(", fileCreator = ").append(getFileCreator());
            buffer.append(", finderFlags = ").append(getFinderFlags());
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Two signed 16-bit coordinates, v then h, in the order the native record lays them out.
     */
    private class Point extends Structure {
        private final ShortInt v = new ShortInt();
        private final ShortInt h = new ShortInt();

        public Point() {
            super.init(
                new Parameter[] {
                    v, h
                }
            );
        }
    }

    /**
     * Extended finder info layout; reserved1 holds four signed 16-bit values.
     */
    public class ExtendedFileInfo extends Structure {
        private final PrimitiveArray reserved1 = new PrimitiveArray(new SInt16(), 4);
        private final UInt16 extendedFinderFlags = new UInt16();
        private final SInt16 reserved2 = new SInt16();
        private final SInt32 putAwayFolderID = new SInt32();

        public ExtendedFileInfo() {
            super.init(
                new Parameter[] {
                    reserved1, extendedFinderFlags, reserved2, putAwayFolderID
                }
            );
        }

        public int getExtendedFinderFlags() {
            return (int)this.extendedFinderFlags.getValue();
        }

        public void setExtendedFinderFlags(int value) {
            this.extendedFinderFlags.setValue(value);
        }

        /**
         * Appends the Parameter objects themselves rather than their numeric values through
         * getters.
         */
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("ExtendedFileInfo[");
            buffer.append("reserved1 = ").append(reserved1);
            buffer.append(", extendedFinderFlags = ").append(extendedFinderFlags);
            buffer.append(", reserved2 = ").append(reserved2);
            buffer.append(", putAwayFolderID = ").append(putAwayFolderID);
            buffer.append("]");
            return buffer.toString();
        }
    }

    /**
     * Returns true only when the lock state differed and a write was issued; the status returned
     * by setCatalogInfo is not consulted. A failed read returns false.
     */
    public boolean setLocked(File file, boolean locked) {
        boolean changed = false;
        FSCatalogInfo info = getCatalogInfo(file);
        if(info != null) {
            if(info.isLocked() != locked) {
                changed = true;
                info.setLocked(locked);
                // Uses the full settable mask, so every settable field read a moment ago is
                // written back along with the changed lock bit.
                setCatalogInfo(file, info);
            }
        }
        return changed;
    }

    /**
     * Bit masks for the whichInfo argument; the combined masks are unions of the single bits, e.g.
     * kFSCatInfoAllDates 0x3E0 is 0x20|0x40|0x80|0x100|0x200.
     */
    private interface CatalogInfoBitmaps {
        int kFSCatInfoNone                   = 0x00000000;
        int kFSCatInfoTextEncoding           = 0x00000001;
        int kFSCatInfoNodeFlags              = 0x00000002;
        int kFSCatInfoVolume                 = 0x00000004;
        int kFSCatInfoParentDirID            = 0x00000008;
        int kFSCatInfoNodeID                 = 0x00000010;
        int kFSCatInfoCreateDate             = 0x00000020;
        int kFSCatInfoContentMod             = 0x00000040;
        int kFSCatInfoAttrMod                = 0x00000080;
        int kFSCatInfoAccessDate             = 0x00000100;
        int kFSCatInfoBackupDate             = 0x00000200;
        int kFSCatInfoPermissions            = 0x00000400;
        int kFSCatInfoFinderInfo             = 0x00000800;
        int kFSCatInfoFinderXInfo            = 0x00001000;
        int kFSCatInfoValence                = 0x00002000;
        int kFSCatInfoDataSizes              = 0x00004000;
        int kFSCatInfoRsrcSizes              = 0x00008000;
        int kFSCatInfoSharingFlags           = 0x00010000;
        int kFSCatInfoUserPrivs              = 0x00020000;
        int kFSCatInfoUserAccess             = 0x00080000;
        int kFSCatInfoSetOwnership           = 0x00100000;
        int kFSCatInfoAllDates               = 0x000003E0;
        int kFSCatInfoGettableInfo           = 0x0003FFFF;
        int kFSCatInfoSettableInfo           = 0x00001FE3;
        int kFSCatInfoReserved               = 0xFFFC0000;
    }

    private interface NodeFlags {
        /**
         * Bit 0 of nodeFlags, read by isLocked and changed by setLocked.
         */
        int kFSNodeLockedMask   = 1;
    }
}
