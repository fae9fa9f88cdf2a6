/*
 * Static wrapper around one log4j logger that writes plain messages to a rolling file. init must
 * run first: it takes a named logger, stops its events from reaching parent loggers, and replaces
 * its appenders with a single rolling file appender that uses DebugLayout. If any step throws, the
 * field is left null, and from then on info drops every message. close closes each attached
 * appender. DebugLayout turns each event into a padded thread name, a timestamp, the message and a
 * line separator.
 */
package com.renrilin.backup.util;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.C42RollingFileAppender;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.Layout42;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

public class DebugLogger {
	private static Logger debugLog;
	
	public static void init(FileHandlerParams logFileParams) throws IOException {
		debugLog = Logger.getLogger("DebugEventLog");
		try { 
			debugLog = Logger.getLogger("BackupFilesLog");
			// At INFO level the messages sent by info() and close() get through.
			debugLog.setLevel(Level.INFO);
			debugLog.setAdditivity(false); // keep events out of parent loggers
			debugLog.removeAllAppenders(); // only the appender added below should receive events
			Layout layout = new DebugLayout();
			C42RollingFileAppender appender = new C42RollingFileAppender(layout, logFileParams.getPattern(), logFileParams.isAppend());
			// The backup file count and size limit come from the params' count and limit.
			appender.setMaxBackupIndex(logFileParams.getCount());
			appender.setMaximumFileSize(logFileParams.getLimit());
			appender.setEncoding("UTF8");
			debugLog.addAppender(appender);
			
		} catch (Throwable e) {
			// don't let this logger take down our process if something happens within it.
			DebugException de = new DebugException("Unable to initialize BackupFilesLogger, " + e.toString(), e);
			// The warning goes through this class's own logger, and debugLog is then cleared so that
			// later info() calls are dropped.
			Logger.getLogger(DebugLogger.class).warn(de.toString(),de);
			debugLog = null;
		}
	}

	
	@SuppressWarnings("unchecked")
	public static void close() {
		if (debugLog!=null) {
			Enumeration<Appender> appenders = (Enumeration<Appender>) debugLog.getAllAppenders();
			while (appenders.hasMoreElements()) { 
				Appender appender = appenders.nextElement();
				// The notice goes through this logger before each close, so appenders not yet
				// closed, including the current one, still record it.
				debugLog.info("Closing DebugLogger Appender; " + appender.getName());
				appender.close();
			}
		}
	}

	public static void info(String msg) {
		// Messages are dropped when hasValue rejects them, or when init has not run or has failed
		// and left the field null.
		if (LangUtils.hasValue(msg) && debugLog!=null) {
			debugLog.info(msg);
		}
	}
	
	/**
	 * Holds one Date and one argument array that every call fills in again, which is why format is
	 * synchronized: concurrent events would otherwise overwrite each other's fields.
	 */
	private static class DebugLayout extends Layout  {
		private static final int LEN = 20;
		private final Date dat = new Date();
		private final MessageFormat f = new MessageFormat("{0} {1,date,MM.dd.yy HH:mm:ss.SSS} {2} {3}",Locale.ENGLISH);
		private final Object args[] = new Object[4];
		public DebugLayout() {
			super();
			// The separator is the last field, so each formatted event ends its own line.
			args[3] = System.getProperty("line.separator");
		}
		public synchronized String format(LoggingEvent event) {
			String threadName = Thread.currentThread().getName();
			// Names shorter than LEN are padded to 20 characters. Longer ones keep their first 19:
			// main's 27-character name becomes "0123456789012345678".
			if (threadName.length() < LEN) {
				threadName = Formatter.padRight(threadName,LEN);
			} else {
				threadName = threadName.substring(0,LEN-1);
			}
			args[0] = threadName;
			dat.setTime(event.getTimeStamp());
			args[1] = dat;
			args[2] = event.getRenderedMessage();
			StringBuffer sb = new StringBuffer(256);
			f.format(args, sb, null);
			return sb.toString();
		}
		public void activateOptions() {
		}
		public boolean ignoresThrowable() {
			return false;
		}
	}
	
	
	//
	// TEST
	//
	
	public static void main(String[] args) {
		try {
			// This name is longer than LEN, so the test takes the truncation path.
			Thread.currentThread().setName("012345678901234567890123456");
			Layout42.configureConsoleOnly(Level.DEBUG);
			DebugLogger.init(new FileHandlerParams("debug.log", 1000000, 1, true));
			info("Test 1");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
