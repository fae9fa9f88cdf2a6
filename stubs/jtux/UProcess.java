// Stands in for the jtux library's jtux.UProcess (POSIX process calls). Only getrlimit, done for
// real with a libc call through JNA.
package jtux;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Structure;

import java.io.IOException;

public class UProcess {

	/** RLIMIT_NOFILE is 7 on Linux, 8 on macOS and BSD, 5 on Solaris. */
	public static final int RLIMIT_NOFILE;
	static {
		String os = System.getProperty("os.name").toLowerCase();
		RLIMIT_NOFILE = os.startsWith("linux") ? 7 : (os.startsWith("sunos") || os.startsWith("solaris")) ? 5 : 8;
	}

	@Structure.FieldOrder({ "rlim_cur", "rlim_max" })
	public static class s_rlimit extends Structure {
		public long rlim_cur;
		public long rlim_max;
	}

	private interface C extends Library {
		C INSTANCE = Native.load("c", C.class);

		int getrlimit(int resource, s_rlimit rlp);
	}

	public static void getrlimit(int resource, s_rlimit rlp) throws IOException {
		if (C.INSTANCE.getrlimit(resource, rlp) != 0) {
			throw new IOException("getrlimit failed, errno=" + Native.getLastError());
		}
	}
}
