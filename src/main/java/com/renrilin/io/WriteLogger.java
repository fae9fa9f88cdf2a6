/*
 * Logs a write message prefixed with WRITE:, adding a new exception to capture the caller's stack
 * at trace level, or a plain line at debug level.
 */
package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class WriteLogger {
  private static final Logger log = LoggerFactory.getLogger(WriteLogger.class.getName());

  public static final void log(String msg) {
    if(log.isTraceEnabled()) {
      log.trace("WRITE: " + msg, new Exception("Write Stack"));
    }
    else if(log.isDebugEnabled()){
      log.debug("WRITE: " + msg);
    }
  }
}
