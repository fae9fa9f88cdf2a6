package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemDateTime; ISWbemDateTimeImpl makes its calls.
 */
public interface ISWbemDateTime extends IDispatch {
}
