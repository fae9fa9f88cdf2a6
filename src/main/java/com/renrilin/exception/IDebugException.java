/*
 * Contract shared by the checked and unchecked debug exceptions for reading and adding context
 * objects and logs and reading the sendNow flag, used by their constructors to copy a cause's
 * state.
 */
package com.renrilin.exception;

import java.util.List;

public interface IDebugException {
	public List<Object> getObjects();
	public void addObjects(Object[] objects);
	public String getLogs();
	public void addLogs(IExceptionLogger logger);
	public void addLogs(String logs);
	public boolean isSendNow();
}
