package com.renrilin.jna.libc;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

/**
 * Low-level JNA access to the OpenSolaris C library.
 */
public interface OpenSolarisLibc extends Libc {
    /**
     * Bit flags ORed together into the events argument of port_associate.
     */
    public enum FileEvent {
        FILE_ACCESS(0x00000001),
        FILE_MODIFIED(0x00000002),
        FILE_ATTRIB(0x00000004),
        FILE_NOFOLLOW(0x10000000),
        FILE_DELETE(0x00000010),
        FILE_RENAME_TO(0x00000020),
        FILE_RENAME_FROM(0x00000040),
        UNMOUNTED(0x20000000),
        MOUNTEDOVER(0x40000000);

        private final int val;

        private FileEvent(int value) {
            this.val = value;
        }

        public int getValue() {
            return this.val;
        }
    }
	
	/**
	 * Tells the port which kind of object is being associated.
	 */
	public enum EventPortSource {
		PORT_SOURCE_FD(4),
		PORT_SOURCE_FILE(7);

		private final int val;

		private EventPortSource(int v) {
			this.val = v;
		}

		public int getValue() {
			return this.val;
		}
	}

	/**
	 * Error codes compared against errno. ETIME signals a timeout.
	 */
	public enum Errno {
		ENOENT(2),
		ETIME(62); //62 is "Timer expired."

        private final int val;

        private Errno(int value) {
            this.val = value;
        }

		public int getValue() {
			return this.val;
		}
	}

	// ### Native functions from /usr/include/sys/stat.h

	public int stat(String path, stat buf);

	public int lstat(String path, stat buf);

	// ### Native functions from /usr/include/time.h

	public tm localtime(timespec_t tp);
	
	// ### Native functions from /usr/include/sys/port.h
	public int port_create();

    /**
     * @param events a combination of FileEvent values
     */
    public int port_associate(int port, int source, int object, int events, Pointer user);

    /**
     * The file_obj_t is passed as a pointer and identifies the watched file with its recorded
     * times.
     */
    public int port_associate(int port, int source, file_obj_t object, int events, int user);

    public int port_dissociate(int port, int source, Pointer object);

    public int port_dissociate(int port, int source, file_obj_t object);

    public int port_get(int port, port_event event, timespec_t timeout);

    /**
     * Fills at most max entries of list. count holds the number retrieved.
     */
    public int port_getn(int port, port_event[] list, int max, IntByReference count, timespec_t timeout);

	// ### Native functions from /usr/include/sys/resource.h

	public int getrlimit(int resource, rlimit rlim);

	// ### Native functions from /usr/include/sys/utsname.h

	public int uname(Memory buf);

	// ### Structures. Member names are lowercase to match C header.

	@Structure.FieldOrder({ "tv_sec", "tv_nsec" })
	public static class timespec_t extends Structure {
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
	 * rlim_t is read as a 32-bit int here.
	 */
	@Structure.FieldOrder({ "rlim_cur", "rlim_max" })
	public static class rlimit extends Structure {
		public int rlim_cur; // rlim_t (ulong)
		public int rlim_max; // rlim_t
	}

	/**
	 * The pad fields keep later members at their native offsets. Order and widths must not change.
	 */
	@Structure.FieldOrder({ "st_dev", "pad11", "pad12", "pad13", "st_ino", "st_mode", "st_nlink", "st_uid", "st_gid", "st_rdev", "pad21", "pad22", "st_size", "pad31", "st_atim", "st_mtim", "st_ctim", "st_blksize", "st_blocks", "st_fstype", "pad41", "pad42", "pad43", "pad44", "pad45", "pad46", "pad47", "pad48" })
	public static class stat extends Structure {
		public NativeLong st_dev; /* ID of device (type dev_t: uint) */
	    public NativeLong pad11; /* extra padding for dev_t */
	    public NativeLong pad12; /* extra padding for dev_t */
	    public NativeLong pad13; /* extra padding for dev_t */
	    public NativeLong st_ino; /* inode number (length: 32 bit, type: ulong) */
		public NativeLong st_mode; /* protection (mode_t: uint) */
		public short st_nlink; /* number of hard links (type nlink_t: ushort) */
		public int st_uid; /* user ID of owner */
		public int st_gid; /* group ID of owner */
		public NativeLong st_rdev; /* device ID (if special file) (dev_t: uint)*/
		public NativeLong pad21;
		public NativeLong pad22;
		public NativeLong st_size; /* total size, in bytes (off_t) */
		public NativeLong pad31; /* extra padding for off_t*/
		public timespec_t st_atim; /* time of last access (timestruc_t will be two long's.*/
		public timespec_t st_mtim; /* time of last modification */
		public timespec_t st_ctim; /* time of last file status change */
		public NativeLong st_blksize; /* blocksize for filesystem I/O (blksize_t: long)*/
		public NativeLong st_blocks; /* number of blocks allocated */
		/**
		 * 16 bytes stored inline, not a pointer.
		 */
		public byte[] st_fstype = new byte[16]; /* filesystem type name */
		public NativeLong pad41;
		public NativeLong pad42;
		public NativeLong pad43;
		public NativeLong pad44;
		public NativeLong pad45;
		public NativeLong pad46;
		public NativeLong pad47;
		public NativeLong pad48;
	}
	
	@Structure.FieldOrder({ "fo_atime", "fo_mtime", "fo_ctime", "fo_pad1", "fo_pad2", "fo_pad3", "fo_name" })
	public static class file_obj_t extends Structure {
		public timespec_t fo_atime;
		public timespec_t fo_mtime;
		public timespec_t fo_ctime;
		public int fo_pad1;
		public int fo_pad2;
		public int fo_pad3;
		/**
		 * JNA passes this as a native char pointer to the string.
		 */
		public String fo_name;
	}
	
	/**
	 * The ByReference marker makes an embedded field of this type a pointer instead of an inline
	 * struct.
	 */
	public static class file_obj_t_ref extends file_obj_t implements Structure.ByReference {}
	
	@Structure.FieldOrder({ "portev_events", "portev_source", "portev_pad", "portev_object", "portev_user" })
	public static class port_event extends Structure {
		public int portev_events;
		public short portev_source;
		public short portev_pad;
		//This must be a pointer or else when it gets populated in the OS, it will pass in the address of the data inside instead of the
		//address of the struct that port_event_object is a pointer
		public file_obj_t_ref portev_object;
		public int portev_user;
	}
}
