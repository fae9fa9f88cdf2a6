// Stands in for the JNIWrapper library's ShellFolder: the Windows special folders. Windows only; their paths can't be read here.
package com.jniwrapper.win32.shell;


public class ShellFolder {

	public static final ShellFolder DESKTOP = new ShellFolder();
	public static final ShellFolder APPDATA = new ShellFolder();
	public static final ShellFolder COMMON_APPDATA = new ShellFolder();

	private ShellFolder() {
	}

	public String getAbsolutePath() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}
}
