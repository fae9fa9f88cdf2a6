/*
 * Static helpers for logging setup and exception inspection. readConfig feeds a properties file to
 * java.util.logging's LogManager, and adjustLogLevel changes log4j levels. findDebugException and
 * getRootException walk a throwable's cause chain. getDebugExceptionSubject uses the result of
 * either one to build a one-line summary.
 */
package com.renrilin.logging;

import com.renrilin.exception.IDebugException;
import com.renrilin.exception.NotifyException;
import com.renrilin.utils.PropertiesUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.log4j.Level;

public class LogUtil {

  public static void readConfig(String filename) throws IOException {
    Properties logProps = new Properties();
    PropertiesUtil.load(filename, logProps);
    // The loaded properties are written back into memory because LogManager.readConfiguration
    // takes a stream. That call replaces the whole java.util.logging configuration with this
    // content.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    logProps.store(out, null);
    BufferedInputStream in = new BufferedInputStream(new ByteArrayInputStream(out.toByteArray()));
    LogManager.getLogManager().readConfiguration(in);
  }

  public static void adjustLogLevel(Level level, String loggerName) throws Exception {
    org.apache.log4j.Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
    org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(loggerName);
    if (logger != null) {

      // Nothing changes when the logger already has exactly this level set and is enabled for it.
      if (logger.getLevel() == null || !logger.getLevel().equals(level) || !logger.isEnabledFor(level)) {
        logger.setLevel(level);

        Enumeration loggers;
        loggers = rootLogger.getLoggerRepository().getCurrentLoggers();
        while (loggers.hasMoreElements()) {
          org.apache.log4j.Logger temp = (org.apache.log4j.Logger) loggers.nextElement();
          // Every existing logger whose effective level is at least as severe as the new one is
          // set to it, so with DEBUG a WARN logger drops to DEBUG. With ERROR that same logger is
          // left as it is, and loggers at OFF are never touched.
          if (temp.getEffectiveLevel().isGreaterOrEqual(level)) {
            if (!Level.OFF.equals(temp.getEffectiveLevel())) {
              temp.setLevel(level);
            }
          }
        }

        // so we know, logging this in case we go to a less verbose level than the default
        logger.log(level, "log." + logger.getName() + ".level=" + level.toString());
      }
    }
  }

  public static IDebugException findDebugException(Throwable e) {
    IDebugException result = null;
    Throwable current = e;
    // Walks outward from e and returns the first IDebugException. A cause that is its own cause
    // ends the walk, so it cannot loop there.
    do {
      if ((current != null) && (current instanceof IDebugException)) {
        result = (IDebugException) current;
        return result;
      }
      Throwable cause = current.getCause();
      if (cause != null && cause == current) {
        return result;
      }
      current = cause;
    } while (current != null);
    return result;
  }

  public static String getDebugExceptionSubject(Throwable e, IDebugException ee) {
    if (ee != null) {
      e = (Throwable) ee;
    } else {
      e = getRootException(e);
    }
    // Only the first line of toString is kept, then the NotifyException class name and known
    // package prefixes are removed once each. Example: "java.lang.IllegalStateException: bad"
    // becomes "IllegalStateException: bad".
    String subj = e.toString();
    int newLineInd = subj.indexOf('\n');
    if (newLineInd > -1) {
      subj = subj.substring(0, newLineInd);
    }
    subj = subj.replaceFirst(NotifyException.class.getName() + ": ", "");
    subj = subj.replaceFirst("java.lang.", "");
    subj = subj.replaceFirst("javax.ejb.", "");
    subj = subj.replaceFirst("com.renrilin.email.exception.", "");
    return subj.trim();
  }

  public static Throwable getRootException(Throwable e) {
    Throwable result = null;
    Throwable current = e;
    // Returns the deepest cause reachable, or e itself when it has no cause. A cause that refers
    // to itself stops the walk at that point.
    do {
      result = current;
      Throwable cause = current.getCause();
      if (cause != null && cause == current) return result;
      current = cause;
    } while (current != null);
    return result;
  }

}
