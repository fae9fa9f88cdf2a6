package com.renrilin.utils;

import com.renrilin.io.FileUtility;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads platform details once at class load and caches them in static fields. The getters never
 * re-read System properties, so later changes to os.name and similar keys are not seen.
 */
public class SystemProperties {

	private static final Logger	log					= Logger.getLogger(SystemProperties.class.getName());
	private static final long	START_TIME			= System.currentTimeMillis();
	/**
	 * Must be declared above the static block: static initializers run in text order, and the
	 * block below reads this field.
	 */
	private static PropertiesUtil	props				= new PropertiesUtil(System.getProperties());

	private static boolean		junitEnv			;
	private static boolean		devEnv				;
	private static boolean		stgEnv				;
	private static boolean		prdEnv				;
	private static boolean		betaEnv			;

	private static Os			os					;
	private static OsVersion	osVersion			;
	private static String		winOSRoot			= "C:";
	private static boolean		cpuLittleEndian	= true;
	private static boolean		arch64bit			= false;

	private static final String	MAC_DELETED_USERS	= "Deleted Users";

	static {
		osVersion = OsVersion.Other;
		String osName = props.getOptional("os.name");
		os = getOs(osName);

		// Only the version prefix is checked, so every "6.x" string maps to WindowsVista and every
		// "5.x" to WindowsXp. Any other version stays OsVersion.Other.
		String osVersionString = props.getOptional("os.version").toLowerCase();
		if (os.equals(Os.Windows)) {
			if (osVersionString.startsWith("6.")) {
				osVersion = OsVersion.WindowsVista;
			} else if (osVersionString.startsWith("5.")) {
				osVersion = OsVersion.WindowsXp;
			}

			// obtain the Windows root
			String tmp = props.getOptional("java.io.tmpdir");
			if (LangUtils.hasValue(tmp)) {
				// The drive letter is taken from the temp dir. For example, "D:\Temp" yields "D:".
				// Without a colon, the "C:" default is kept.
				int index = tmp.indexOf(":");
				if (index > -1) {
					winOSRoot = tmp.substring(0, index) + ":";
				}
			}
		} else if (os.equals(Os.Macintosh)) {
			if (osVersionString.startsWith("10.5")) {
				osVersion = OsVersion.MacLeopard;
			} else if (osVersionString.startsWith("10.4")) {
				osVersion = OsVersion.MacTiger;
			}
		}

		// obtain the endian of the CPU
		String endian = props.getOptional("sun.cpu.endian", "").toLowerCase();
		// Primary source is "little" or "big". The fallback looks for "little" inside the encoding
		// name, for example "UnicodeLittle". If neither key is set, the default stays little
		// endian.
		if (LangUtils.hasValue(endian)) {
			cpuLittleEndian = "little".equals(endian);
		} else {
			endian = props.getOptional("sun.io.unicode.encoding", "").toLowerCase();
			if (LangUtils.hasValue(endian)) {
				cpuLittleEndian = (endian.indexOf("little") > -1);
			}
		}

		// obtain the arch of the CPU
		String arch = props.getOptional("sun.arch.data.model", "32");
		if ("64".equals(arch)) {
			arch64bit = true;
		} else {
			arch64bit = false;
		}

		// Replaces props with a fresh snapshot and derives the environment flags from it.
		init();
	}

	public static void init() {
		props = new PropertiesUtil(System.getProperties());
		init(props);
	}

	@VisibleForTesting
	public static void init(PropertiesUtil props) {
		String env = props.getOptional(SystemProperty.BUILD_ENV);
		// A single BUILD_ENV value sets at most one of these four flags. When it is unset or
		// unrecognized, all four are false.
		devEnv = SystemPropertyValues.BUILD_ENV_DEV.equalsIgnoreCase(env);
		stgEnv = SystemPropertyValues.BUILD_ENV_STG.equalsIgnoreCase(env);
		betaEnv = SystemPropertyValues.BUILD_ENV_BETA.equalsIgnoreCase(env);
		prdEnv = SystemPropertyValues.BUILD_ENV_PRD.equalsIgnoreCase(env);
		String testEnv = props.getOptional(SystemProperty.TEST_ENV);
		// The junit flag comes from a separate property, so it can be true together with one of
		// the build-env flags.
		junitEnv = SystemPropertyValues.BUILD_ENV_JUNIT.equalsIgnoreCase(testEnv);
	}

	public static Os getOs(String osName) {
		if (osName != null) {
			osName = osName.toLowerCase();
			// Checks run in this order on the lowercased name, and the first match wins. A name
			// that matches none of them, or a null name, gives Os.Other.
			if (osName.matches(".*windows.*")) {
				return Os.Windows;
			}
			if (osName.matches(".*linux.*")) {
				return Os.Linux;
			}
			if (osName.matches(".*mac.*os.*")) {
				return Os.Macintosh;
			}
			if (osName.matches(".*sunos.*")) {
				return Os.Solaris;
			}
		}

		return Os.Other;
	}

	/**
	 * Returns the Windows drive root.
	 * 
	 * @return a String of the format "C:"
	 */
	public static String getWinOSRoot() {
		return winOSRoot;
	}

	/**
	 * Returns true if the CPU architecture is little endian. An examples is
	 * Intel platforms
	 * 
	 * @return true if little endian, false otherwise
	 */
	public static boolean isCpuLittleEndian() {
		return cpuLittleEndian;
	}

	/**
	 * Returns true if the CPU architecture is 64-bit.
	 * 
	 * @return true if 64-bit, false otherwise
	 */
	public static boolean isArch64bit() {
		return arch64bit;
	}

	/**
	 * Checks if this is a Powerpc Mac
	 * 
	 * @return true if it is, false if not
	 */
	public static boolean isMacPowerPC() {
		if (isOs(Os.Macintosh)) {
			String osArch = getOptional("os.arch");
			if ("ppc".equals(osArch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will throw a {@link MissingPropertyException} if the
	 * expected property is NOT defined in our system properties. To be used
	 * with properties that absolutely must be defined for the system to
	 * function properly.
	 * 
	 * @param propertyName
	 *            of the required property
	 * @return String property value
	 */
	public static String getRequired(String propertyName) {
		return props.getRequired(propertyName);
	}

	/**
	 * Gets the named system property and returns null if it was not set.
	 * 
	 * @param propertyName
	 * @return String property value or null if not set
	 */
	public static String getOptional(String propertyName) {
		return props.getOptional(propertyName);
	}

	/**
	 * Gets the named system property and if not set returns the supplied
	 * default value
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return String property value
	 */
	public static String getOptional(String propertyName, String defaultValue) {
		return props.getOptional(propertyName, defaultValue);
	}

	/**
	 * Returns the long value of the system property named by the argument.
	 * 
	 * @param propertyName
	 * @return Long value of the system property named by the argument or null
	 *         if it's not set
	 */
	public static Long getOptionalLong(String propertyName) {
		return props.getOptionalLong(propertyName);
	}

	/**
	 * Returns the long value of the system property named by the argument.
	 * If the property is not defined the default value is returned.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return long value of the system property named by the argument
	 */
	public static long getOptionalLong(String propertyName, long defaultValue) {
		return props.getOptionalLong(propertyName, defaultValue);
	}

	/**
	 * Returns the double value of the system property named by the argument.
	 * If the property is not defined the default value is returned.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return double value of the system property named by the argument
	 */
	public static double getOptionalDouble(String propertyName, double defaultValue) {
		return props.getOptionalDouble(propertyName, defaultValue);
	}

	/**
	 * This method parses a property as an int. If the property is not defined in our
	 * system properties a {@link MissingPropertyException} will be thrown. To be used
	 * with property values that absolutely must be defined for the system to
	 * function properly.
	 * 
	 * @param propertyName
	 * @return int value of the system property
	 */
	public static int getRequiredInt(String propertyName) {
		return props.getRequiredInt(propertyName);
	}

	/**
	 * Parses out the property as an int.
	 * 
	 * @param propertyName
	 * @return Integer value of the system property named by the argument or null
	 *         if it's not set
	 */
	public static Integer getOptionalInt(String propertyName) {
		return props.getOptionalInt(propertyName);
	}

	/**
	 * This method returns an int for a property. If the property is not defined in our
	 * system properties, the given default value will be used. A value that cannot be
	 * parsed causes a RuntimeException.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return int value of the system property
	 */
	public static int getOptionalInt(String propertyName, int defaultValue) {
		int value = defaultValue;
		String propertyValue = null;
		try {
			propertyValue = props.getOptional(propertyName);
			if (propertyValue != null) {
				value = Integer.parseInt(propertyValue.trim());
			}
		} catch (Exception e) {
			throw new RuntimeException("Failed to parse not-null '" + propertyValue + "' as a long.", e);
		}
		return value;
	}

	/**
	 * This method will throw a {@link MissingPropertyException} if the
	 * expected property is NOT defined in our system properties. To be used
	 * with properties that absolutely must be defined for the system to
	 * function properly.
	 * 
	 * @param propertyName
	 * @return long property value
	 */
	public static long getRequiredLong(String propertyName) {
		return props.getRequiredLong(propertyName);
	}

	/**
	 * This method will throw a {@link MissingPropertyException} if the
	 * expected property is NOT defined in our system properties. To be used
	 * with properties that absolutely must be defined for the system to
	 * function properly.
	 * 
	 * @param propertyName
	 * @return float property value
	 */
	public static float getRequiredFloat(String propertyName) {
		return props.getRequiredFloat(propertyName);
	}

	/**
	 * This method will throw a {@link MissingPropertyException} if the
	 * expected property is NOT defined in our system properties. To be used
	 * with properties that absolutely must be defined for the system to
	 * function properly.
	 * 
	 * @param propertyName
	 * @return boolean property value
	 */
	public static boolean getRequiredBoolean(String propertyName) {
		return props.getRequiredBoolean(propertyName);
	}

	/**
	 * Return a boolean value for a property.
	 * 
	 * @param propertyName
	 * @return Boolean value of the property
	 */
	public static Boolean getOptionalBoolean(String propertyName) {
		return props.getOptionalBoolean(propertyName);
	}

	/**
	 * Return a boolean value for a property. The supplied default value is returned if
	 * no value is defined for this property.
	 * 
	 * @param propertyName
	 * @param defaultValue
	 * @return boolean value or default value if no value was defined
	 */
	public static boolean getOptionalBoolean(String propertyName, boolean defaultValue) {
		return props.getOptionalBoolean(propertyName, defaultValue);
	}

	/**
	 * @return the maximum size/length allowed of IN query clauses
	 */
	public static int getMaxQueryInClauseSize() {
		// Defaults to 250 when QUERY_MAX_IN_CLAUSE_SIZE is unset. A non-numeric value throws
		// RuntimeException.
		return getOptionalInt(SystemProperty.QUERY_MAX_IN_CLAUSE_SIZE, 250);
	}

	/**
	 * Pass-through to the underlying properties dump.
	 */
	public static void dumpProperties() {
		props.dumpProperties();
	}

	/**
	 * This is intended for debugging purposes and will write out all the
	 * system properties to the given log file at the given level
	 * 
	 * @param loggerName
	 */
	public static void dumpProperties(final String loggerName, Level level) {
		dumpProperties(loggerName, level, new String[] {});
	}

	/**
	 * This will print out all the system properties to the given log file at
	 * the specified level. The sensitivePropertyNames will be marked as private
	 * and replaced with an arbitrary string to prevent sensitive data from
	 * exposure.
	 * 
	 * @param loggerName
	 * @param level
	 *            the level at which to print the properties
	 * @param sensitivePropertyNames
	 *            the names of the properties that should be marked as
	 *            private
	 */
	public static void dumpProperties(final String loggerName, Level level, String[] sensitivePropertyNames) {
		// The START/END markers and the locale/charset lines are always logged at INFO, whatever
		// level is passed. Only the property lines use that level.
		Logger log = Logger.getLogger(loggerName);
		log.info("**** START: SYSTEM PROPERTIES ****");
		props.dumpProperties(log.getName(), level, sensitivePropertyNames);
		log.info("Locale.getDefault()=" + Locale.getDefault());
		log.info("Charset.defaultCharset()=" + Charset.defaultCharset());
		log.info("**** END: SYSTEM PROPERTIES ****");
	}

	public static boolean isStgEnv() {
		return stgEnv;
	}

	public static boolean isPrdEnv() {
		return prdEnv;
	}

	public static boolean isDevEnv() {
		return devEnv;
	}

	public static boolean isJunitEnv() {
		return junitEnv;
	}

	public static boolean isBetaEnv() {
		return betaEnv;
	}

	public static boolean isOs(Os os) {
		return SystemProperties.os.equals(os);
	}

	public static boolean isOsVersion(OsVersion version) {
		return osVersion.equals(version);
	}

	public static Os getOs() {
		return os;
	}

	public static OsVersion getOsVersion() {
		return osVersion;
	}

	public static String getLineSeparator() {
		return props.getOptional("line.separator");
	}

	public static String getUserHome() {
		return props.getOptional("user.home");
	}

	public static String getUserName() {
		return props.getOptional(SystemProperty.USER_NAME);
	}

	public static String getTempDir() {
		return props.getOptional("java.io.tmpdir");
	}

	/**
	 * Lists the immediate subdirectories of the platform's conventional user base directory, as
	 * separator-normalized absolute paths. Returns an empty list if the base is missing or cannot
	 * be listed.
	 */
	public static List<String> getUserHomes() {
		List<String> userHomes = new ArrayList<String>();

		String userBase = null;
		if (isOs(Os.Windows)) {
			// On Windows, only WindowsVista uses "/Users". XP and OsVersion.Other both fall back
			// to "Documents and Settings".
			if (isOsVersion(OsVersion.WindowsVista)) {
				userBase = winOSRoot + "/Users";
			} else {
				userBase = winOSRoot + "/Documents and Settings";
			}
		} else if (isOs(Os.Macintosh)) {
			userBase = "/Users";
		} else if (isOs(Os.Solaris)) {
			userBase = "/export/home";
		} else {
			userBase = "/home";
		}

		if (userBase != null) {
			File base = new File(userBase);
			if (base.exists()) {
				File[] files = base.listFiles();
				if (files != null && files.length > 0) {
					for (File file : files) {
						if (file.isDirectory()) {
							String safePath = FileUtility.fixSeparators(file.getAbsolutePath());
							// On Mac, any path containing "Deleted Users" is skipped.
							if (isOs(Os.Macintosh) && safePath.indexOf(MAC_DELETED_USERS) > -1) {
								continue;
							}

							userHomes.add(safePath);
						}
					}
				}
			}
		}

		log.info("getUserHomes(): userBase=" + userBase + ", userHomes=" + userHomes);
		return userHomes;
	}

	/**
	 * Keeps the wrapper and the JVM System properties in step. A non-null value is written to both
	 * and the JVM's previous value is returned. A null value removes the key from both, preferring
	 * the wrapper's removed value. A null key does nothing and returns null.
	 */
	public static Object setProperty(String key, String value) {
		if (key != null) {
			if (value != null) {
				props.setProperty(key, value);
				return System.setProperty(key, value);
			} else {
				Object removed = props.removeProperty(key);
				Object removedFromSystem = System.getProperties().remove(key);
				return (removed != null) ? removed : removedFromSystem;
			}
		}
		return null;
	}

	/**
	 * Requests to the JVM that it perform garbage collection. The requested
	 * memory information is logged at TRACE.
	 */
	public static final void gc(final String msg) {
		gc(msg, Level.TRACE);
	}

	/**
	 * Requests to the JVM that it perform garbage collection. The requested
	 * memory information is logged at the specified level.
	 */
	public static final void gc(final String msg, final Level lvl) {
		// Memory is logged before and after the collection request so the two lines can be
		// compared. System.gc() is only a request, so the second line may show no change.
		logMemory(msg, lvl);
		log.log(lvl, "===  GARBAGE COLLECT: " + msg + " ===");
		System.gc();
		logMemory(msg, lvl);
	}

	/**
	 * Outputs the operating system and JVM information at the specified
	 * level.
	 */
	public static final void logEnvironment(final Level lvl) {
		final String os = getOsDetails();
		log.log(lvl, "OS=" + os);

		final String jvm = getJvmDetails();
		log.log(lvl, "JVM=" + jvm);
	}

	public static final String getOsDetails() {
		final String osName = getOptional("os.name");
		String osPatch = getOptional("sun.os.patch.level");
		// A patch level of "unknown" is dropped. Otherwise it is appended after a space, for
		// example "Windows XP Service Pack 3 (5.1, x86)".
		if (osPatch == null || osPatch.equals("unknown")) {
			osPatch = "";
		} else {
			osPatch = " " + osPatch;
		}
		final String osVersion = getOptional("os.version");
		final String osArch = getOptional("os.arch");

		final String os = MessageFormat.format("{0}{1} ({2}, {3})", osName, osPatch, osVersion, osArch);
		return os;
	}
	
	public static final String getJvmDetails() {
		final String javaName = getOptional("java.runtime.name");
		final String javaVersion = getOptional("java.runtime.version");
		final String javaBits = getOptional("sun.arch.data.model");

		final String jvm = MessageFormat.format("{0} ({1}, {2}-bit)", javaName, javaVersion, javaBits);
		return jvm;
	}

	public static final String getMemoryDetails() {
		final Runtime r = Runtime.getRuntime();
		final long totalMemory = r.totalMemory();
		final long freeMemory = r.freeMemory();

		// usedMemory is totalMemory - freeMemory, the heap currently allocated and in use. It is
		// not measured against maxMemory.
		return "maxMemory=" + Formatter.getMemorySizeString(r.maxMemory()) + ", totalMemory="
				+ Formatter.getMemorySizeString(totalMemory) + ", freeMemory=" + Formatter.getMemorySizeString(freeMemory)
				+ ", usedMemory=" + Formatter.getMemorySizeString(totalMemory - freeMemory);
	}

	public static final void logMemory(final String msg, final Level lvl) {
		log.log(lvl, "== MEMORY " + msg + "; " + getMemoryDetails());
	}

	public static boolean uptimeGreaterThanMs(long durationMs) {
		// Uptime is counted from when this class was loaded (START_TIME), not from JVM start.
		return Time.getNowInMillis() > START_TIME + durationMs;
	}

	public static boolean uptimeGreaterThanMin(int durationMin) {
		// The long multiplier avoids int overflow. For example, 40000 min * 60000 = 2.4e9, which
		// exceeds Integer.MAX_VALUE.
		return uptimeGreaterThanMs(durationMin * 60000L);
	}

	public static boolean uptimeGreaterThanPropertyMin(String property, int defaultMin) {
		// A property value that cannot be parsed as an int throws RuntimeException rather than
		// using defaultMin.
		return uptimeGreaterThanMin(getOptionalInt(property, defaultMin));
	}
}
