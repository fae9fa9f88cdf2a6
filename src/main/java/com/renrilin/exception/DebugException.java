/*
 * Checked exception that carries, besides message and cause, a list of context objects, a text
 * buffer of logs and a sendNow flag. Constructors given a cause that is itself an IDebugException
 * copy that cause's logs and objects first, then the varargs forms add their own objects through
 * addObjects, so inherited entries come first. getProcessedMessage and toString pass the message
 * and the objects to Logger.processObjects.
 */
package com.renrilin.exception;

import com.renrilin.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class DebugException extends Exception implements IDebugException {

	private static final long serialVersionUID = 3516655987879304532L;

	protected List<Object> objects;
	private final StringBuffer logs;
	private boolean sendNow;

	public DebugException() {
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
	}

	public DebugException(Throwable cause) {
		super(cause);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
	}

	public DebugException(String message) {
		super(message);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
	}

	public DebugException(String message, Throwable cause) {
		super(message, cause);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();

		// Only a cause implementing IDebugException has logs and objects to inherit; any other
		// cause is just handed to super.
		if (cause instanceof IDebugException && cause != null) {
			logs.append(((IDebugException)cause).getLogs());
			// Copies the entries of the cause's getObjects() into this exception's own list, as the
			// varargs constructor also does with addAll.
			this.objects.addAll(((IDebugException)cause).getObjects());
		}
	}

	public DebugException(String message, Object... objects) {
		super(message);
		this.objects = new ArrayList<Object>();
		this.logs = new StringBuffer();
		addObjects(objects);
	}

	public DebugException(String message, Throwable cause, Object... objects) {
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

	/**
	 * A Throwable element becomes the cause instead of an object, or is kept as an object when the
	 * cause is already set, for example by a constructor.
	 */
	public void addObjects(Object[] objects) {
		if (objects != null && objects.length > 0) {
			for (Object element : objects) {
				if (element != null) {
					if (element instanceof Throwable) {
						try {
							// Constructors that take a cause count it as set even when it is null,
							// so there initCause throws IllegalStateException and every Throwable
							// passed lands in the list.
							this.initCause((Throwable)element);
						} catch (IllegalStateException e) {
							this.objects.add(element);
						}
					} else {
						this.objects.add(element);
					}
				} else {
					// Null elements are stored as the string "null" so each argument keeps its
					// slot, whereas DebugRuntimeException drops them.
					this.objects.add("null");
				}
			}
		}
	}

	public String getLogs() {
		return logs.toString();
	}

	public void addLogs(IExceptionLogger logger) {
		// Inserting at 0 prepends: addLogs("a") then addLogs("b") makes getLogs return "ba".
		logs.insert(0, logger.toString());
	}

	public void addLogs(String logs) {
		this.logs.insert(0, logs);
	}

	public String getProcessedMessage() {
		return Logger.processObjects(super.getMessage(), objects.toArray()).toString();
	}

	public String toString() {
		String result;
		if (objects != null) {
			result = Logger.processObjects(super.toString(), objects.toArray()).toString();
		} else {
			result = super.toString();
		}

		return result;
	}

}
