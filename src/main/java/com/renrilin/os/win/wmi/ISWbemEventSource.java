package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemEventSource; ISWbemEventSourceImpl makes its calls.
 */
public interface ISWbemEventSource extends IDispatch {
}
