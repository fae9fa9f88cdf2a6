/*
 * Carries a log entry: message text, a java.util.logging Level, an optional Throwable, a list of
 * LogHandlerError and a version number. Getters, setters and fromObject copy these values by
 * reference. The class is marked @Deprecated; CPCLogMessage2 holds the same fields with a log4j
 * Level.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.cpc.LogHandlerError;
import com.renrilin.messaging.security.ISecureMessage;

import java.util.List;
import java.util.logging.Level;

@Deprecated
public class CPCLogMessage extends CPCRequestMessage implements ISecureMessage {

	private static final long serialVersionUID = 1302410509262730868L;

	private String message;
	private Level level;
	private Throwable exception;
	private List<LogHandlerError> errors;
	private long version;

	public CPCLogMessage() {
		super();
	}

	/**
	 * errors is not a constructor argument, so it stays null until setErrors or fromObject sets
	 * it.
	 */
	public CPCLogMessage(String message, Level level, Throwable exception, long version) {
		super();
		this.message = message;
		this.level = level;
		this.exception = exception;
		this.version = version;
	}

	@Override
	public void fromObject(Object o) {
		CPCLogMessage msg = (CPCLogMessage) o;
		message = msg.message;
		level = msg.level;
		exception = msg.exception;
		errors = msg.errors;
		version = msg.version;
	}

	@Override
	public long getRemoteId() {
		return serialVersionUID;
	}

	public Throwable getException() {
		return exception;
	}

	/**
	 * Takes an Exception although the field and getter use Throwable, so other Throwables can only
	 * arrive through the constructor or fromObject.
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	public Level getLevel() {
		return level;
	}

	public void setLevel(Level level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<LogHandlerError> getErrors() {
		return errors;
	}

	public void setErrors(List<LogHandlerError> errors) {
		this.errors = errors;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
