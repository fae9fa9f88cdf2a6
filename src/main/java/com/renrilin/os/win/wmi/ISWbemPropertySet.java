package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemPropertySet; ISWbemPropertySetImpl makes its calls.
 */
public interface ISWbemPropertySet extends IDispatch {
}
