package com.renrilin.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.Structure;

/**
 * Low-level JNA access to the Solaris C library.
 */
public interface SolarisLibc extends Libc {

    // ### Native functions from "/usr/include/sys/resource.h".
    
    public int getrlimit(int resource, rlimit rlim);

    // ### Native functions from "/usr/include/sys/utsname.h".
    
	public int uname(Memory buf);

    // ### Structures. Member names are lowercase to match C header.

    @Structure.FieldOrder({ "rlim_cur", "rlim_max" })
    public static class rlimit extends Structure {
    	/**
    	 * rlim_t is read as two 32-bit ints. uname takes a raw buffer whose size the caller
    	 * chooses.
    	 */
    	public int rlim_cur; // rlim_t (ulong)
    	public int rlim_max; // rlim_t
    }
}
