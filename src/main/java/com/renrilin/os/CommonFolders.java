/*
 * Builds per-platform folder paths for an application's settings, shared data, logs and caches
 * from the OS, the user name and the home directory, with Windows locations coming from shell
 * folders. The library and common-data paths pass through FileUtility.fixSeparators, and the log
 * and cache folders are built from getCommonData on Windows or in a dev environment.
 */
package com.renrilin.os;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.win32.shell.ShellFolder;

public abstract class CommonFolders {
  public static String getUserHome() {
    String path = SystemProperties.getUserHome();
    path = FileUtility.fixSeparators(path);
    return path;
  }

  public static String getLibrary(String appName) {
    String userHome = SystemProperties.getUserHome();
    String userName = SystemProperties.getUserName();
    // Outside Windows a root user is detected by the name root; on Windows this is replaced by a
    // check for a name ending in $.
    boolean root = LangUtils.equals(userName, "root");

    String path;
    if (SystemProperties.isOs(Os.Windows)) {
      root = userName.endsWith("$");
      if (root) {
        path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
      }
      else {
        path = ShellFolder.APPDATA.getAbsolutePath() + "/" + appName;
      }
    }
    else if (SystemProperties.isOs(Os.Macintosh)) {
      if (root) {
        path = "/Library/Application Support/" + appName;
      }
      else {
        path = userHome + "/Library/Application Support/" + appName;
      }
    }
    else {
      if (root) {
        path = "/var/lib/" + appName;
      }
      else {
        // Example: appName MyApp with home /home/u gives /home/u/.myapp.
        path = userHome + "/." + appName.toLowerCase();
      }
    }
    path = FileUtility.fixSeparators(path);
    return path;
  }

  public static String getCommonData(String appName) {
    // When the c42.app.commonDataFolder property has a value, it replaces the platform default.
    String path = SystemProperties.getOptional("c42.app.commonDataFolder");
    if (!LangUtils.hasValue(path)) {      
      if (SystemProperties.isOs(Os.Windows)) {
        path = ShellFolder.COMMON_APPDATA.getAbsolutePath() + "/" + appName;
      }
      else if (SystemProperties.isOs(Os.Macintosh)) {
        path = "/Library/Application Support/" + appName;
      }
      else {
        path = "/repository";
      }
    }
    path = FileUtility.fixSeparators(path);
    return path;
  }

  public static String getLogFolder(String appName, String defaultPath) {
    String path = defaultPath;
    if ((SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv())) {
      // Example: on Windows with appName MyApp, this is the common data folder for MyApp plus
      // /log.
      path = new StringBuilder().append(getCommonData(appName)).append("/").append("log").toString();
    }
    else if (SystemProperties.isOs(Os.Macintosh)) {
      path = "/Library/Logs/" + appName;
    }

    // Other platforms outside a dev environment keep the caller's defaultPath.
    return path;
  }

  public static String getCacheFolder(String appName, String defaultPath) {
    String path = defaultPath;
    if ((SystemProperties.isOs(Os.Windows) || SystemProperties.isDevEnv())) {
      path = new StringBuilder().append(getCommonData(appName)).append("/").append("cache").toString();
    }
    else if (SystemProperties.isOs(Os.Macintosh)) {
      path = "/Library/Caches/" + appName;
    }
    return path;
  }
}
