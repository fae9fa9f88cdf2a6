/*
 * Wraps the C library through JNA so Java callers can read resource limits, file status and system
 * identification on this OS. The constructor binds the OpenSolarisLibc interface once, and every
 * query method calls that binding and turns native structs into the project's own types. The
 * native call is checked first, and failures are logged and returned as null rather than thrown,
 * except in uname. isSymlink and getOpenFilesLimit sit on top of lstat and getrlimit.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.OpenSolarisLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class OpenSolarisPlatform extends AbstractPlatform {

    private static final Logger log = LoggerFactory.getLogger(OpenSolarisPlatform.class.getName());

    private final OpenSolarisLibc lib;

    /**
     * Maps resource names to the integer resource ids that the native getrlimit expects;
     * getOpenFilesLimit uses only RLIMIT_NOFILE (5).
     */
    enum Rlimit {
        RLIMIT_CPU(0), RLIMIT_FSIZE(1), RLIMIT_DATA(2), RLIMIT_STACK(3), RLIMIT_CORE(4), RLIMIT_NOFILE(5);

        private final int value;

        private Rlimit(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    protected OpenSolarisPlatform() {
        lib = Native.loadLibrary("c", OpenSolarisLibc.class);
    }

    Libc getLibc() {
        return lib;
    }

    /**
     * Fills a native rlimit struct in place; a nonzero return means failure, so errno is logged
     * and null returned instead of a half-filled limit.
     */
    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        OpenSolarisLibc.rlimit struct = new OpenSolarisLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);

        if (rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }
        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
    }

    /**
     * Resolves the path to an absolute one before calling lstat, which reports on a link itself
     * rather than its target, so isSymlink can rely on it.
     */
    public Stat lstat(String path) {
        File file = new File(path);
        OpenSolarisLibc.stat statInfo = new OpenSolarisLibc.stat();
        int rv = lib.lstat(file.getAbsolutePath(), statInfo);

        if (rv == 0) {
            // Each native timestamp goes through localtime into a tm struct; tm_year counts from
            // 1900 and tm_mon starts at 0 like GregorianCalendar's month, so only the year needs
            // shifting.
            OpenSolarisLibc.tm tm = lib.localtime(statInfo.st_atim);
            GregorianCalendar atime =
                            new GregorianCalendar(1900 + tm.tm_year, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min,
                                            tm.tm_sec);
            tm = lib.localtime(statInfo.st_ctim);
            GregorianCalendar ctime =
                            new GregorianCalendar(1900 + tm.tm_year, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min,
                                            tm.tm_sec);
            tm = lib.localtime(statInfo.st_mtim);
            GregorianCalendar mtime =
                            new GregorianCalendar(1900 + tm.tm_year, tm.tm_mon, tm.tm_mday, tm.tm_hour, tm.tm_min,
                                            tm.tm_sec);
            return new Stat(statInfo.st_dev.longValue(), statInfo.st_ino.longValue(), statInfo.st_mode.longValue(),
                            statInfo.st_nlink, statInfo.st_uid, statInfo.st_gid, statInfo.st_rdev.longValue(),
                            statInfo.st_size.longValue(), statInfo.st_blksize.longValue(),
                            statInfo.st_blocks.longValue(), atime.getTime(), ctime.getTime(), mtime.getTime(),
                            Native.toString(statInfo.st_fstype));
        }
        // errno is read right after the failed call, before other native work can overwrite it.
        int errno = Native.getLastError();
        // Failures on paths that do not exist return null without logging, so probing missing
        // files stays quiet.
        if (file.exists()) {
            log.trace("Error in lstat() for file=" + file + ", " + errno);
        }
        return null;
    }

    public Statvfs statvfs(String path) {
        return null;
    }

    public Utsname uname() throws PlatformException {
        // Reserves five slots of 257 bytes for the native utsname struct, which uname fills with
        // NUL-padded strings in field order.
        Memory mem = new Memory(257 * 5);
        lib.uname(mem);
        List<String> tmp = new LinkedList<String>();
        int idx = 0;
        String field = null;
        for (int i = 0; i < 5; i++) {
            // Reads one NUL-terminated string and steps past it; the loop repeats while it reads
            // empty strings, which skips the padding up to the next field. Example: "SunOS" at
            // offset 0 moves idx to 6, then single empty reads advance it byte by byte until the
            // next field at offset 257.
            do {
                field = mem.getString(idx);
                // added one to account for last character that is a null
                idx += field.length() + 1;
            } while (field.equals(""));
            tmp.add(field);
        }
        if (tmp.size() != 5) {
            throw new PlatformException("Extracted " + tmp.size()
                            + " fields for utsname struct, expected exactly five");
        }
        // Fields are handed to Utsname in the order they sit in the buffer.
        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

    public boolean isSpecialFile(File file) {
        return false;
    }

    public boolean isSymlink(File file) {
        // A null Stat, such as for a missing path, counts as not a symlink.
        Stat s = lstat(file.getAbsolutePath());
        return s != null && s.isSymlink();
    }

    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }
}
