/*
 * Starts Windows processes through the jniwrapper Process class and reads the current process id,
 * with a small main that launches a batch command from a test directory.
 */
package com.renrilin.os.win.process;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.process.CurrentProcess;
import com.jniwrapper.win32.process.ProcessOptions;
import com.jniwrapper.win32.process.StartupInfo;

public class ProcessUtil {

	private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class.getName());

	public static com.jniwrapper.win32.process.Process execute(String commandLine, boolean child, String currentDir) {
		ProcessOptions options = new ProcessOptions();
		options.setSynchronize(false);
		options.setNoWindow(true);
		options.setDefaultErrorMode(true);
		// Only commandLine, child, currentDir and the options are passed; every other constructor
		// argument is null or a fresh StartupInfo.
		return new com.jniwrapper.win32.process.Process(null, commandLine, null, null, child, options, null, currentDir, new StartupInfo());
	}

	public static long getProcessID() {
		// Stays 0 on non-Windows systems or when the native call throws, so callers get 0 instead
		// of an exception.
		long pid = 0;
		if (SystemProperties.isOs(Os.Windows)) {
			try {
				CurrentProcess cp = new CurrentProcess();
				pid = cp.getProcessID();
			} catch (Exception e) {
				log.warn("Exception getting process id! " + e, e);
			}
		}
		return pid;
	}

	public static void main(String[] args) {
		System.out.println("start");
		TestLibPath.addTestDir();
		try {

			String cmd = "cmd /c start /b test.bat arg1 > test.log";
			System.out.println("cmd=cmd /c start /b test.bat arg1 > test.log");
			execute(cmd, false, "test");
			// Gives the started command 250 ms before System.exit ends the JVM.
			Thread.sleep(250);

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("end");
		System.exit(0);
	}

}
