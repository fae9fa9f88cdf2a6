package com.renrilin.lang;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.DefaultLibraryLoader;

import java.io.File;
import java.io.IOException;

public class NativeLibraryLoader {

	private static final Logger log =
		LoggerFactory.getLogger(NativeLibraryLoader.class.getName());

	/**
	 *	Add to the path used by System.loadLibrary() and DefaultLibraryLoader.getInstance().loadLibrary()
	 *	Reads the c42.library.path property.
	 */
	public static final String appendToPath() {
		String c42LibPath = SystemProperties.getOptional("c42.library.path");
		return appendToPath(c42LibPath);
	}
	
	/**
	 *	Add of the specified path to the path used by System.loadLibrary() and DefaultLibraryLoader.getInstance().loadLibrary()
	 */
	public static final String appendToPath(String c42LibPath) {
		
		final StringBuilder sb = new StringBuilder();
		sb.append("\nCustom Native Library Paths:\n");
		
		if(LangUtils.hasValue(c42LibPath)) {	// caller specified c42 library path
			final File libPath = new File(c42LibPath);
			
			if(!libPath.exists() || !libPath.isDirectory()) {
				throw new DebugRuntimeException("c42.library.path does not exists! c42LibPath=" + c42LibPath);
			}
			
			final Os os = SystemProperties.getOs();
			final String path = libPath.getAbsolutePath() + File.separator + os.getCode();
			append(sb, path);
		} else {				// no c42 lib path specified, default to current working directory and './lib'
			append(sb, DEFAULT_WD);		// this will be used by MacOS and Windows
			append(sb, DEFAULT_LIB);	// this will be used by Linux
		} 
		
		sb.append("  java.library.path=" + SystemProperties.getOptional("java.library.path"));
		sb.append("  jna.library.path=" + SystemProperties.getOptional("jna.library.path"));

		// report results of additional library path
		return sb.toString();
	}
	
	// Default to system working dir for MacOS and Windows.
	private static final String DEFAULT_WD = ".";
	
	// Default to lib subdir for Linux.
	private static final String DEFAULT_LIB = "lib";
	
	
	private static void append(StringBuilder sb, String path) {
		try {
			if(SystemProperties.isOs(Os.Macintosh) || SystemProperties.isOs(Os.Windows)) {
				DefaultLibraryLoader.getInstance().addPath(path);
			}
			
			LibPathHacker.addDir(path);
			
			sb.append("  * " + path + "\n");
		} catch(IOException e) {
			DebugException d = new DebugException("Exception adding to java library path! path=" + path + ", " + e, e);
			log.warn(d.getMessage(), d);
		}
	}
}
