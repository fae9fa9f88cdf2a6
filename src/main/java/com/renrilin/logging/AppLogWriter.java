package com.renrilin.logging;

import com.renrilin.config.ConfigItem;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provides basic rendering functionality for writing the app.log file.
 */
public abstract class AppLogWriter {

  private static final Logger log = LoggerFactory.getLogger(AppLogWriter.class);

  public static final String NEWLINE = System.getProperty("line.separator");
  public static final String LINE = "***************************************************************************************************"
      + NEWLINE;
  protected final StringBuilder builder = new StringBuilder();

  public void write() {
    write(false);
  }

  // immediate indicates that the app.log file should be written without any
  // freq checks
  public void write(boolean immediate) {
    // before we bother to create a Stopwatch, etc., let's make sure we aren't
    // disabled
    final boolean enabled = SystemProperties.getOptionalBoolean("c42.applog.enabled", true);
    // The enabled check runs before the lock and the stopwatch, so a disabled writer never blocks
    // other callers.
    if (!enabled)
      return;

    log.trace(getClass().getSimpleName(), "write", new Object[] { immediate });

    final Stopwatch sw = new Stopwatch();
    final long NOW = Time.getNowInMillis();
    String logPath = null;

    try {
      // The lock is static, so every subclass shares it. A caller that waits 2 seconds without
      // getting it skips this write, and the unlock in finally is never reached for it.
      if (!inprogress.tryLock(2, TimeUnit.SECONDS)) {
        log.warn("SKIP - already in progress.");
        return;
      }
    } catch (InterruptedException e1) {
      log.debug("SKIP - interrupted.");
      return;
    }

    try {
      // lastWrite starts at 0, so the first non-immediate call normally passes the frequency
      // check.
      final long lastWriteDuration = NOW - lastWrite;
      if (!immediate) {
        // freq is configurable but defaults to 30 seconds so that it isn't
        // called rapidly, this is just a
        // first barrier for calls
        final long freq = SystemProperties.getOptionalLong("c42.applog.freq", 30 * 1000L);
        if (lastWriteDuration < freq) {
          // a write is pending, spawn a thread to wait a freq and then write if
          // nothing was written since the request
          if (writePendingTime == null) {
            writePendingTime = Time.getNowInMillis();

            // calculate the duration until the next appropriate write occurs. if
            // it is not positive, wait a full freq instead
            final long sd = freq - (Time.getNowInMillis() - lastWrite);
            final long sleepDuration = sd > 0 ? sd : freq;
            new Thread(new Runnable() {
              public void run() {
                try {
                  Thread.sleep(sleepDuration);
                } catch (InterruptedException e) {
                  return;
                }
                inprogress.lock();
                try {
                  // The delayed write happens only if a request arrived after the last completed
                  // write. It passes immediate=true, so the frequency check is bypassed.
                  if (writePendingTime > lastWrite) {
                    write(true);
                  } else {
                    log.debug("SKIP - already recently written.");
                  }
                  // Clearing the marker lets the next throttled call spawn a new delayed writer.
                  writePendingTime = null;
                } finally {
                  inprogress.unlock();
                }
              }
            }).start();
            log.debug("WAIT - spawned thread to write app.log in " + Time.getLoggingElapsedTimeShortString(sleepDuration));
            return;
          } else {
            writePendingTime = Time.getNowInMillis();
            log.debug("PENDING - will be written soon.");
            return;
          }
        }
      }
      // Subclasses fill builder and return the directory for app.log. Nothing is written if they
      // return no value or throw.
      logPath = writeDetails();
    } catch (Throwable e) {
      log.warn("Unable to write a complete app.log file. " + e.getMessage(), e);
    } finally {
      // The throttled returns above also pass through here with logPath still null, so they only
      // release the lock.
      if (LangUtils.hasValue(logPath)) {
        try {
          builder.append(NEWLINE).append(LINE);
          FileUtility.writeBytesDurable(logPath + "/app.log", builder.toString().getBytes());
          WriteLogger.log(AppLogWriter.class.getSimpleName() + ":" + logPath + "/app.log");
          // NOW was taken before waiting for the lock, so throttling is measured from when the
          // call began.
          lastWrite = NOW;

          log.info("WRITE app.log in " + sw.toString());
        } catch (Throwable e) {
          // there is a chance a write error will/could occur in some cases.
          // don't want to die for a diagnostic file.
          log.warn("Unable to write app.log file. " + e.getMessage(), e);
        }
      }
      inprogress.unlock();
      log.trace(getClass().getSimpleName(), "write");
    }
  }

  // override this method in implementing classes
  protected abstract String writeDetails() throws Exception;

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // HELPER METHODS ///////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////////////////

  protected String dur(ConfigItem<Long> config) {
    final Long longValue = config.getValue();
    if (longValue != null) {
      return Time.getLoggingElapsedTimeShortString(longValue);
    }
    return "";
  }

  /**
   * Converts the config value from minutes to milliseconds. For example, 5 becomes 300000 and
   * renders as a short elapsed time.
   */
  protected String durMin(ConfigItem<Integer> config) {
    final Integer value = config.getValue();
    if (value != null) {
      return Time.getLoggingElapsedTimeShortString(value * 60000L);
    }
    return "";
  }

  /**
   * A main section gets star lines above and below its name; a subsection gets only a dashed line
   * above it.
   */
  protected void header(String name, boolean mainSection) {
    builder.append(NEWLINE);
    if (mainSection) {
      builder.append(NEWLINE).append(LINE);
    } else {
      builder.append("---------------------------------------------------------------------------------------------------"
          + NEWLINE);
    }
    builder.append(name).append(NEWLINE);
    if (mainSection) {
      builder.append(LINE);
    }
  }

  protected void line(String name, Object value) {
    line(name, value, false);
  }

  /**
   * An excludable line is omitted when its value is null or renders as no value. Otherwise a null
   * value prints as an empty string.
   */
  protected void line(String name, Object value, boolean excludable) {
    if (excludable) {
      if ((value == null) || !LangUtils.hasValue(value.toString()))
        return;
    }
    final String vstr = (value != null) ? value.toString() : "";
    builder.append(name).append(" = ").append(vstr).append(NEWLINE);
  }

  // /////////////////////////////////////////////////////////////////////////////////////////////////
  // FIELDS ///////////////////////////////////////////////////////////////////////////////////////
  // ////////////////////////////////////////////////////////////////////////////////////////////////

  private static final ReentrantLock inprogress = new ReentrantLock();
  private static long lastWrite = 0;
  /**
   * Boxed so that null can mean no pending delayed write.
   */
  private static Long writePendingTime = null;

}
