// Stands in for the JNIWrapper library's RegistryKey: a Windows registry key. Windows only: no key can be opened here.
package com.jniwrapper.win32.registry;

public class RegistryKey {

	public static final RegistryKey CURRENT_USER = new RegistryKey();
	public static final RegistryKey LOCAL_MACHINE = new RegistryKey();

	private RegistryKey() {
	}

	public RegistryKey openSubKey(String name, boolean create, boolean writable) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public RegistryKey createSubKey(String name, boolean writable) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public void deleteSubKey(String name) {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public RegistryKeyValues values() {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public boolean isNull() {
		return true;
	}

	public void close() {
	}
}
