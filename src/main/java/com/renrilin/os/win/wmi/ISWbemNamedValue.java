package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemNamedValue; ISWbemNamedValueImpl makes its calls.
 */
public interface ISWbemNamedValue extends IDispatch {
}
