package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemProperty; ISWbemPropertyImpl makes its calls.
 */
public interface ISWbemProperty extends IDispatch {
}
