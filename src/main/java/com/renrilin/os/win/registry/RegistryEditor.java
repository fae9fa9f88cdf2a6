/*
 * Reads, writes and deletes string values and keys under one fixed top-level registry key,
 * accepting paths written with forward slashes. Each value operation opens its subkey, uses it and
 * closes it in finally. Failures are logged and turned into null, false or a plain return instead
 * of being thrown.
 */
package com.renrilin.os.win.registry;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.jniwrapper.win32.registry.RegistryKey;
import com.jniwrapper.win32.registry.RegistryKeyValues;

/**
 * @see TopLevelKey
 * @see Path
 */
public class RegistryEditor {

	private static final Logger log = LoggerFactory.getLogger(RegistryEditor.class.getName());
	/**
	 * Root against which every path is resolved; it is fixed at construction, so one editor serves
	 * only one hive.
	 */
	private final RegistryKey topLevelKey;

	public interface TopLevelKey {
		public static final RegistryKey CURRENT_USER = RegistryKey.CURRENT_USER;
		public static final RegistryKey LOCAL_MACHINE = RegistryKey.LOCAL_MACHINE;
	}

	public interface Path {
		/**
		 * Written with forward slashes; convertPath turns them into backslashes before any
		 * registry call.
		 */
		public static final String SHELL_FOLDERS = "Software/Microsoft/Windows/CurrentVersion/Explorer/Shell Folders";
	}

	public RegistryEditor(RegistryKey topLevelKey) {
		this.topLevelKey = topLevelKey;
	}

	public static RegistryEditor getCurrentUser() {
		return new RegistryEditor(TopLevelKey.CURRENT_USER);
	}

	public static RegistryEditor getLocalMachine() {
		return new RegistryEditor(TopLevelKey.LOCAL_MACHINE);
	}

	/**
	 * Set registry value.
	 */
	public void setValue(String path, String name, String value) {
		RegistryKey key = null;
		try {
			// Unlike getValue, this uses createSubKey, so a missing key is created rather than
			// skipped.
			key = topLevelKey.createSubKey(convertPath(path), true);
			RegistryKeyValues values = key.values();
			values.put(name, value);
		} catch (RuntimeException e) {
			log.warn("Unable to set registry value, " + path + " (" + name + "=" + value + "). " + e, e);
		} finally {
			if (key != null) {
				key.close();
			}
		}
	}

	/**
	 * Get registry value as String.
	 * 
	 * @param path The registry path.
	 * @param name The name.
	 * @return The String value, else NULL if not found.
	 */
	public String getValue(String path, String name) {
		RegistryKey key = null;
		try {
			key = topLevelKey.openSubKey(convertPath(path), false, true);
			if (isKeyNull(key)) {
				return null; // Key doesn't exist.
			}
			RegistryKeyValues values = key.values();
			Object value = values.get(name);
			if (value == null) {
				return null;
			} else if (value instanceof String) {
				return (String) value;
			} else {
				return value.toString();
			}
		} catch (RuntimeException e) {
			log.warn("Unable to get registry value, " + path + " (" + name + "). " + e, e);
			return null;
		} finally {
			// isKeyNull also covers the case where an exception hit before key was assigned.
			if (!isKeyNull(key))
				key.close();
		}
	}

	/**
	 * Remove registry value.
	 */
	public void removeValue(String path, String name) {
		RegistryKey key = null;
		try {
			// Like getValue, this goes through openSubKey rather than createSubKey.
			key = topLevelKey.openSubKey(convertPath(path), false, true);
			if (isKeyNull(key)) {
				return; // Key doesn't exist.
			}
			RegistryKeyValues values = key.values();
			values.remove(name);
		} catch (RuntimeException e) {
			log.warn("Unable to remove registry value, " + path + " (" + name + "). " + e, e);
		} finally {
			if (!isKeyNull(key))
				key.close();
		}
	}

	public boolean deleteKey(String path) {
		try {
			topLevelKey.deleteSubKey(convertPath(path));
			return true;
		} catch (Throwable e) {
			if (log.isTraceEnabled()) {
				log.debug("Unable to delete key, " + path + ". Probably doesn't exist. e=" + e.toString());
			}
			return false;
		}
	}

	private String convertPath(String path) {
		if (path != null) {
			if (path.indexOf('/') >= 0) {
				// Example: " Software/A/B " is trimmed, then each slash is replaced, giving
				// "Software\A\B".
				return path.trim().replaceAll("[/]", "\\\\");
			} else {
				return path.trim();
			}
		}
		// A null path is passed through as null.
		return path;
	}

	public static boolean isKeyNull(RegistryKey key) {
		// Lets getValue and removeValue treat both a null reference and a key the library marks as
		// null as a missing key.
		return (key == null || key.isNull());
	}
}
