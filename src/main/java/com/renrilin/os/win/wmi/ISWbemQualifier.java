package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemQualifier; ISWbemQualifierImpl makes its calls.
 */
public interface ISWbemQualifier extends IDispatch {
}
