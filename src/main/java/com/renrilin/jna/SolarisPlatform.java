/*
 * Wraps the C library through JNA for the Solaris platform, binding the SolarisLibc interface once
 * in the constructor. getrlimit fills a native rlimit struct and returns null after logging errno
 * on failure, and getOpenFilesLimit uses it for the open-files resource. uname parses the native
 * utsname buffer into five strings, and SolarisUtils relies on this to tell OS versions apart. The
 * other queries return fixed values.
 */
package com.renrilin.jna;

import com.renrilin.jna.libc.Libc;
import com.renrilin.jna.libc.SolarisLibc;
import com.renrilin.jna.types.Stat;
import com.renrilin.jna.types.Statvfs;
import com.renrilin.jna.types.Utsname;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class SolarisPlatform extends AbstractPlatform {

    private static final Logger log = LoggerFactory.getLogger(SolarisPlatform.class.getName());

    private final SolarisLibc lib;

    /**
     * Resource ids passed to the native getrlimit; RLIMIT_NOFILE (5) backs getOpenFilesLimit.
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

    protected SolarisPlatform() {
        lib = Native.loadLibrary("c", SolarisLibc.class);
    }

    Libc getLibc() {
        return lib;
    }

    public com.renrilin.jna.types.Rlimit getrlimit(Rlimit resource) {
        SolarisLibc.rlimit struct = new SolarisLibc.rlimit();
        int rv = lib.getrlimit(resource.getValue(), struct);

        // A nonzero return means the struct was not filled, so errno is logged and null returned.
        if (rv != 0) {
            int errno = Native.getLastError();
            log.warn("Error in getrlimit() for resource=" + resource + ", " + errno);
            return null;
        }
        return new com.renrilin.jna.types.Rlimit(struct.rlim_cur, struct.rlim_max);
    }

    public Stat lstat(String path) {
        return null;
    }

    public Statvfs statvfs(String path) {
        return null;
    }

    public Utsname uname() throws PlatformException {
        // Five slots of 257 bytes receive the NUL-padded utsname fields in order.
        Memory mem = new Memory(257 * 5);
        lib.uname(mem);
        List<String> tmp = new LinkedList<String>();
        int idx = 0;
        String field = null;
        for (int i = 0; i < 5; i++) {
            // Reads a NUL-terminated string, advances past its terminator, and keeps reading while
            // the string is empty so the padding between fields is skipped. Example: a field of
            // length 5 at offset 0 moves idx to 6, and empty reads follow until the next field.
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
        // The fields go to Utsname in buffer order.
        return new Utsname(tmp.get(0), tmp.get(1), tmp.get(2), tmp.get(3), tmp.get(4));
    }

    public boolean isSpecialFile(File file) {
        return false;
    }

    public boolean isSymlink(File file) {
        return false;
    }

    public com.renrilin.jna.types.Rlimit getOpenFilesLimit() {
        return getrlimit(Rlimit.RLIMIT_NOFILE);
    }
}
