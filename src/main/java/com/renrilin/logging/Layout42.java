/*
 * Formats each log4j event as one bracketed line: a date/time stamp, the level padded to 7
 * characters, the thread name fitted to 20, and the logger name fitted to 30 or 40, followed by
 * the message. When the event carries a throwable, its stack trace follows, plus any objects from
 * an IDebugException in its cause chain. With columize on, the previous time, level, thread and
 * category are kept between calls so that repeated parts are blanked or shortened through
 * Columizer. format is synchronized because those fields and the shared Date and args array are
 * reused on every call. configureConsoleOnly replaces the root logger's appenders with one console
 * appender that uses this layout.
 */
package com.renrilin.logging;

import com.renrilin.exception.IDebugException;
import com.renrilin.utils.Columizer;
import com.renrilin.utils.LangUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

import java.security.PrivilegedAction;

public class Layout42 extends Layout {

  public static final String PROP_COMPRESS_CATEGORY = "PropCompressCategory";

  public static final String PROP_COLUMIZE = "PropColumize";

  private final Date dat = new Date();

  private static boolean columize;

  private static boolean compressCategory = false;

  private static final int COL_THREAD = 20;
  private static final int COL_DATETIME = 15;
  private static final int COL_LEVEL = 7;
  private static final int COL_CATEGORY_SHORT = 30;
  private static final int COL_CATEGORY_LONG = 40;

  /**
   * Source of padding spaces. The static block fills all 40 slots, which covers every column width
   * used here, since 40 is the largest.
   */
  private static char[] BLANKS = new char[COL_CATEGORY_LONG];

  private static final char[] DELIMS = { '[', ']', ' ', '.', ':', '@', '$' };

  /**
   * Used in the {@link MessageFormat} for date/time within the logger.
   */
  private static final String format = "{0,date,MM.dd.yy HH:mm:ss.SSS}";

  private final MessageFormat formatter = new MessageFormat(format, Locale.ENGLISH);

  /**
   * Previous values, kept so that columize mode can compare each event with the one before it.
   */
  private StringBuffer lasttime = new StringBuffer(COL_DATETIME);

  private StringBuffer lastcategory = new StringBuffer(COL_CATEGORY_SHORT);

  private String lastlevel = "";

  private String lastthread = "";

  private final Object[] args = new Object[1];

  /** line separator string. */
  private final String lineSeparator = AccessController.doPrivileged((PrivilegedAction<String>) () -> System.getProperty("line.separator"));

  static {
    for (int i = 0; i < COL_CATEGORY_LONG; i++) {
      BLANKS[i] = DELIMS[2];
    }
  }

  @Override
  public synchronized String format(LoggingEvent record) {
    StringBuilder sb = new StringBuilder(512);
    // The single Date and argument array are reused for every event, which is one reason format
    // holds the lock.
    this.dat.setTime(record.getTimeStamp());
    this.args[0] = this.dat;

    // Start a new log line entry.
    sb.append(DELIMS[0]); // '['

    // OPTIONALLY show COLIZED sorted/grouped event timestamp
    StringBuffer time = new StringBuffer(COL_DATETIME);
    this.formatter.format(this.args, time, null);
    StringBuffer shownTime = time;
    if (columize) {
      // Columizer compares the stamp against the previous one, splitting on DELIMS. The unaltered
      // time is stored next, so the comparison is always made with the full previous stamp.
      shownTime = Columizer.columize(this.lasttime, time, DELIMS);
    }
    sb.append(shownTime);
    this.lasttime = time;

    // ONLY show event level if the level changed (makes it easier to read!)
    sb.append(DELIMS[2]); // ' '
    StringBuilder level = new StringBuilder(COL_LEVEL);

    final String recentLevel = record.getLevel().toString();
    // Without columize, the level is always printed. With it, a repeat of the previous level
    // leaves an empty field, which the padding below turns into 7 spaces.
    if (!columize || !lastlevel.equals(recentLevel)) {
      lastlevel = recentLevel;
      level.append(lastlevel);
    }

    // Enforce the column size for this log message item.
    int len = level.length();
    // Example: INFO (4 chars) gets 3 trailing spaces, while anything longer than 7 is cut to its
    // first 7 chars.
    if (len < COL_LEVEL) {
      level.append(BLANKS, 0, COL_LEVEL - len);
    } else if (len > COL_LEVEL) {
      level = new StringBuilder(level.substring(0, COL_LEVEL));
    }

    sb.append(level);
    sb.append(DELIMS[2]); // ' '

    // OPTIONALLY show the java thread name. make sure it is the correct width
    // ONLY show event thread names if they change (makes it easier to read)

    String threadId = record.getThreadName();

    if (columize && lastthread.equals(threadId)) {
      threadId = "";
    } else {
      lastthread = threadId;
    }

    int len1 = threadId.length();

    // Example: a 25-char thread name keeps its first 20 chars, and a blanked repeat becomes 20
    // spaces.
    if (len1 > COL_THREAD) {
      threadId = threadId.substring(0, COL_THREAD);
    } else if (len1 < COL_THREAD) {
      threadId = new StringBuffer(threadId).append(BLANKS, 0, COL_THREAD - len1).toString();
    }

    sb.append(threadId);
    sb.append(DELIMS[2]); // ' '

    // ALWAYS shows the logger name, properly column sized
    StringBuffer classAndMethod = new StringBuffer(COL_CATEGORY_SHORT);
    final String className = record.getLoggerName();
    classAndMethod.append(className);

    if (columize) { // dynamic separator-leading-char remover algorithm.
      StringBuffer classAndMethodColumnized = Columizer.stripDups(lastcategory, classAndMethod, DELIMS);
      // lastcategory keeps the full logger name rather than the stripped one, so the next
      // comparison is made against the real previous name.
      lastcategory = classAndMethod;
      classAndMethod = classAndMethodColumnized;
    }

    String finalClassAndMethod = classAndMethod.toString();

    final int currentTabStop = compressCategory ? COL_CATEGORY_SHORT : COL_CATEGORY_LONG;

    final int classAndMethodLen = classAndMethod.length();

    // Long names keep their rightmost characters, so the end of the class name stays visible. With
    // compressCategory off, a 50-char name loses its first 10 chars.
    if (classAndMethodLen > currentTabStop) {
      finalClassAndMethod = classAndMethod.substring(classAndMethodLen - currentTabStop);
    } else if (classAndMethodLen < currentTabStop) {
      finalClassAndMethod = classAndMethod.append(BLANKS, 0, currentTabStop - classAndMethodLen).toString();
    }

    sb.append(finalClassAndMethod);
    sb.append(DELIMS[1]).append(DELIMS[2]); // ']' ' '

    // Get the primary message for this log record.
    final String message = record.getRenderedMessage();

    sb.append(message);

    sb.append(this.lineSeparator);

    // Append the stack trace and any debug objects
    final ThrowableInformation ti = record.getThrowableInformation();
    if (ti != null) {
      try {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        final Throwable t = ti.getThrowable();
        // Debug objects come from the first IDebugException found on the cause chain. Without one
        // the list stays empty and only the stack trace is written.
        IDebugException e = LogUtil.findDebugException(t);
        List<Object> objectsList = new ArrayList<Object>();
        if (e != null) {
          objectsList = e.getObjects();
        }
        t.printStackTrace(pw);
        if (LangUtils.hasElements(objectsList)) {
          pw.write("Object(s):\n");
          for (Object s : objectsList) {
            String str;
            try {
              // Each object's toString is guarded, so one failing object does not drop the rest of
              // the output.
              str = String.valueOf(s);
            } catch (RuntimeException re) {
              str = "<toString() threw " + re.getClass().getName() + ">";
            }
            pw.write(str + "\n");
          }
          pw.write("\n");
        }
        pw.close();
        sb.append(sw.toString());
      } catch (Exception ex) {
      }
    }

    return sb.toString();
  }

  @Override
  public void activateOptions() {

  }

  @Override
  public boolean ignoresThrowable() {
    return false; // no, it doesn't ignore throwable..
  }

  /**
   * Every root appender is removed first, so repeated calls leave a single console appender
   * instead of stacking them.
   */
  public static void configureConsoleOnly(Level level) {
    // clear any appenders that have already been added to the root.
    clearRootAppenders();
    final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getRootLogger();
    logger.setLevel(level);
    final ConsoleAppender consoleAppender = new ConsoleAppender(new Layout42());
    logger.addAppender(consoleAppender);
  }

  public static void clearRootAppenders() {
    org.apache.log4j.Logger.getRootLogger().removeAllAppenders();
  }

}
