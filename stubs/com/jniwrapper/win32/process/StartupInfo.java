// Stands in for the JNIWrapper library's StartupInfo: the STARTUPINFO of a Windows process.
package com.jniwrapper.win32.process;

public class StartupInfo {
}
