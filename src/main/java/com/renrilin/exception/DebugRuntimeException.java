/*
 * Unchecked counterpart of DebugException with the same fields, cause-copying constructors, log
 * prepending and toString, but without getProcessedMessage or a cause-only constructor. A cause
 * implementing IDebugException passes on its logs and objects before the varargs objects are
 * added, and addObjects drops null elements instead of storing them.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DebugRuntimeException extends RuntimeException implements IDebugException {

	private static final long serialVersionUID = -3825132497103412701L;

	protected List<Object> objects;
	private final StringBuffer logs;
	private boolean sendNow;

	public DebugRuntimeException() {
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
	}
	
	public DebugRuntimeException(String message) {
		super(message);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
	}
	
	public DebugRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
		
		if (cause instanceof IDebugException && cause != null) {
			logs.append(((IDebugException)cause).getLogs());
			// Copies the cause's objects into this exception's own list, like the varargs
			// constructor below.
			this.objects.addAll(((IDebugException)cause).getObjects());
		}
	}
	
	public DebugRuntimeException(String message, Object... objects) {
		super(message);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
		addObjects(objects);
	}
	
	public DebugRuntimeException(String message, Throwable cause, Object... objects) {
		super(message, cause);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
		
		if (cause instanceof IDebugException && cause != null) {
			IDebugException eeCause = (IDebugException)cause;
			logs.append(eeCause.getLogs());
			this.objects.addAll(eeCause.getObjects());
		}
		
		addObjects(objects);
	}

	public boolean isSendNow() {
		return sendNow;
	}

	public void setSendNow(boolean sendNow) {
		this.sendNow = sendNow;
	}

	public List<Object> getObjects() {
		return objects;
	}

	public String getLogs() {
		return logs.toString();
	}
	
	/**
	 * Prepends the logger's toString output, like the String overload, so the most recent log
	 * comes first.
	 */
	public void addLogs(IExceptionLogger logger) {
		logs.insert(0, logger.toString());
	}
	
	public void addLogs(String logs) {
		this.logs.insert(0, logs);
	}
	
	/**
	 * A Throwable element becomes the cause through initCause, or is kept as an object when the cause
	 * is already set, and null elements are skipped. Every other element is kept in order.
	 */
	public void addObjects(Object[] objects) {
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				if (element != null) {
					if (element instanceof Throwable) {
						try {
							// After super(message, cause) the cause counts as set even if null, so
							// with the three-argument constructor every Throwable in objects is
							// kept as an object.
							this.initCause((Throwable)element);
						} catch (IllegalStateException e) {
							this.objects.add(element);
						}
					} else {
						this.objects.add(element);
					}
				}
			}
		}
	}
	
	public String toString() {
		String result;
		// objects is protected and not final, so a subclass can null it; the plain Throwable text
		// is then used.
		if (objects != null) {
			result = Logger.processObjects(super.toString(), objects.toArray()).toString();
		} else {
			result = super.toString();
		}
		
		return result;
	}

}
