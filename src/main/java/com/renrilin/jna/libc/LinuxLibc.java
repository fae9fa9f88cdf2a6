package com.renrilin.jna.libc;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

/**
 * Low-level JNA access to the Linux C library.
 */
public interface LinuxLibc extends Libc {

    // ### Kernel constants from "/usr/include/sys/inotify.h"

    /* Supported events suitable for MASK parameter of INOTIFY_ADD_WATCH. */
    public static final int IN_ACCESS = 0x00000001; /* File was accessed.  */
    public static final int IN_MODIFY = 0x00000002; /* File was modified.  */
    public static final int IN_ATTRIB = 0x00000004; /* Metadata changed.  */
    public static final int IN_CLOSE_WRITE = 0x00000008; /* Writtable file was closed.  */
    public static final int IN_CLOSE_NOWRITE = 0x00000010; /* Unwrittable file closed.  */
    /**
     * 0x08 | 0x10 = 0x18.
     */
    public static final int IN_CLOSE = IN_CLOSE_WRITE | IN_CLOSE_NOWRITE; /* Close.  */
    public static final int IN_OPEN = 0x00000020; /* File was opened.  */
    public static final int IN_MOVED_FROM = 0x00000040; /* File was moved from X.  */
    public static final int IN_MOVED_TO = 0x00000080; /* File was moved to Y.  */
    /**
     * 0x40 | 0x80 = 0xC0.
     */
    public static final int IN_MOVED = IN_MOVED_FROM | IN_MOVED_TO; /* Moves.  */
    public static final int IN_CREATE = 0x00000100; /* Subfile was created.  */
    public static final int IN_DELETE = 0x00000200; /* Subfile was deleted.  */
    public static final int IN_DELETE_SELF = 0x00000400; /* Self was deleted.  */
    public static final int IN_MOVE_SELF = 0x00000800; /* Self was moved.  */
    /**
     * 0xFFF covers every event bit from 0x001 to 0x800 listed above.
     */
    public static final int IN_ALL = 0x00000FFF; /* Events. */

    /* Special flag to mask on events that require a directory. */
    public static final int IN_ISDIR = 0x40000000; /* Event occurred against dir. */

    /* Events sent by the kernel. */
    public static final int IN_UNMOUNT = 0x00002000; /* Backing fs was unmounted.  */
    public static final int IN_Q_OVERFLOW = 0x00004000; /* Event queued overflowed.  */
    public static final int IN_IGNORED = 0x00008000; /* File was ignored.  */

    /**
     * ANDing with this drops the directory flag, e.g. 0x40000100 & DIRMASK = 0x100 (IN_CREATE).
     */
    public static final int DIRMASK = ~IN_ISDIR; // Mask with dir flag cleared
    /**
     * Also drops the kernel-generated bits 0x2000, 0x4000 and 0x8000, e.g. 0x40008200 & EXTRASMASK
     * = 0x200 (IN_DELETE).
     */
    public static final int EXTRASMASK = ~(IN_ISDIR | IN_UNMOUNT | IN_Q_OVERFLOW | IN_IGNORED); // Mask with dir and extra flags cleared

    // ### Native functions from "/usr/include/sys/inotify.h"

    public int inotify_init();

    /**
     * Returns a watch descriptor for use with inotify_rm_watch, or -1 on error.
     */
    public int inotify_add_watch(int fd, String pathName, int mask);

    public int inotify_rm_watch(int fd, int wd);

    // ### Native functions from /usr/include/time.h

    public tm localtime(time_t timep);

    // ### Native functions from "/usr/include/sys/statvfs.h"

    public int statvfs(String path, statvfs buf);

    // ### Native functions from "/usr/include/sys/utsname.h"

    public int uname(utsname buf);

    // ### Native functions from /usr/include/gnu/libc-version.h

    public String gnu_get_libc_version();

    // ### Native functions from "/usr/include/sys/resource.h"

    public int getrlimit(int resource, rlimit rlim);

    // ### Native functions from "/usr/include/sys/stat.h"

    public int __lxstat(int version, String path, stat buf);

    /**
     * JNA chooses the overload by argument type. The version argument tells libc which layout the
     * buffer holds.
     */
    public int __lxstat(int version, String path, stat64 buf);

    // ### Structures. Member names are lowercase to match C header.

    @Structure.FieldOrder({ "tv_sec", "tv_nsec" })
    public static class time_t extends Structure {
        /**
         * Seconds and nanoseconds as native longs. JNA passes the structure to localtime as a
         * pointer.
         */
        public NativeLong tv_sec;
        public NativeLong tv_nsec;
    }

    @Structure.FieldOrder({ "tm_sec", "tm_min", "tm_hour", "tm_mday", "tm_mon", "tm_year", "tm_wday", "tm_yday", "tm_isdst" })
    public static class tm extends Structure {
        public int tm_sec; /* Seconds. [0-60] (1 leap second) */
        public int tm_min; /* Minutes. [0-59] */
        public int tm_hour; /* Hours. [0-23] */
        public int tm_mday; /* Day. [1-31] */
        public int tm_mon; /* Month. [0-11] */
        public int tm_year; /* Year - 1900. */
        public int tm_wday; /* Day of week. [0-6] */
        public int tm_yday; /* Days in year.[0-365] */
        public int tm_isdst; /* DST. [-1/0/1]*/
    }

    /**
     * JNA lays out fields in declaration order, so order and widths must match the native struct.
     * The fsblkcnt_t and fsfilcnt_t counts are read here as 32-bit ints.
     */
    @Structure.FieldOrder({ "f_bsize", "f_frsize", "f_blocks", "f_bfree", "f_bavail", "f_files", "f_ffree", "f_favail", "f_fsid", "f_unused", "f_flag", "f_namemax", "f_spare1", "f_spare2", "f_spare3", "f_spare4", "f_spare5", "f_spare6" })
    public static class statvfs extends Structure {
        public NativeLong f_bsize; // unsigned long - File system block size.
        public NativeLong f_frsize; // unsigned long - Fundamental file system block size.
        public int f_blocks; // fsblkcnt_t - Blocks on FS in units of f_frsize.
        public int f_bfree; // fsblkcnt_t - Free blocks.
        public int f_bavail; // fsblkcnt_t - Free blocks available to non-privileged process.
        public int f_files; // fsfilcnt_t - File inodes
        public int f_ffree; // fsfilcnt_t - Free file inodes.
        public int f_favail; // fsfilcnt_t - Free file inodes available to non-privileged process.
        public NativeLong f_fsid; // unsigned long - File system ID.
        public int f_unused; // int;
        public NativeLong f_flag; // unsigned long - Bit mask of f_flag values.
        public NativeLong f_namemax; // unsigned long - Maximum filename length.
        public int f_spare1; // int - For future use.
        public int f_spare2; // int -
        public int f_spare3; // int -
        public int f_spare4; // int -
        public int f_spare5; // int -
        public int f_spare6; // int -
    }

    /**
     * Each array is 65 bytes inline in the structure, and each holds a NUL-terminated string.
     */
    @Structure.FieldOrder({ "sysname", "nodename", "release", "version", "machine", "domainname" })
    public static class utsname extends Structure {
        public byte sysname[] = new byte[65]; /* Operating system name (e.g., "Linux") */
        public byte nodename[] = new byte[65]; /* Name within "some implementation-defined network" */
        public byte release[] = new byte[65]; /* Operating system release (e.g., "2.6.28") */
        public byte version[] = new byte[65]; /* Operating system version */
        public byte machine[] = new byte[65]; /* Hardware identifier */
        public byte domainname[] = new byte[65]; /* NIS or YP domain name */
    }

    @Structure.FieldOrder({ "rlim_cur", "rlim_max" })
    public static class rlimit extends Structure {
        public NativeLong rlim_cur;
        public NativeLong rlim_max;
    }

    /**
     * Field order and widths must match the native layout, since JNA computes offsets from them.
     */
    @Structure.FieldOrder({ "st_dev", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "st_size", "st_blksize", "st_blocks", "st_atime", "st_mtime", "st_ctime", "unused4", "unused5" })
    public static class stat extends Structure {
        public NativeLong st_dev;
        public NativeLong st_ino;
        public short st_mode;
        public short st_nlink;
        public short st_uid;
        public short st_gid;
        public NativeLong st_rdev;
        public NativeLong st_size;
        public NativeLong st_blksize;
        public NativeLong st_blocks;
        public time_t st_atime;
        public time_t st_mtime;
        public time_t st_ctime;
        public NativeLong unused4;
        public NativeLong unused5;
    }

    /**
     * The pad bytes place the following fields at their native offsets. Removing or reordering any
     * of them shifts every later field.
     */
    @Structure.FieldOrder({ "st_dev", "pad1", "pad2", "pad3", "pad4", "__st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "pad5", "pad6", "pad7", "pad8", "st_size", "st_blksize", "st_blocks", "st_atime", "st_atimensec", "st_mtime", "st_mtimensec", "st_ctime", "st_ctimensec", "st_ino" })
    public static class stat64 extends Structure {
        public long st_dev;
        public byte pad1; /* has weird padding for some reason */
        public byte pad2;
        public byte pad3; /* Not in man page */
        public byte pad4; /* Not in man page */
        public NativeLong __st_ino;
        public int st_mode;
        public int st_nlink;
        public NativeLong st_uid;
        public NativeLong st_gid;
        public long st_rdev; /* has weird padding for some reason */
        public byte pad5; /* Not in man page */
        public byte pad6; /* Not in man page */
        public byte pad7; /* Not in man page */
        public byte pad8; /* Not in man page */
        public long st_size;
        public NativeLong st_blksize;
        public long st_blocks;
        public NativeLong st_atime; /* 32bit secs */
        public NativeLong st_atimensec; /* 32bit nanosecs */
        public NativeLong st_mtime; /* 32bit secs */
        public NativeLong st_mtimensec; /* 32bit nanosecs */
        public NativeLong st_ctime; /* 32bit secs */
        public NativeLong st_ctimensec; /* 32bit nanosecs */
        /**
         * The full 64-bit inode number. __st_ino above is the narrower field.
         */
        public long st_ino; /* 64bit */
    }

}
