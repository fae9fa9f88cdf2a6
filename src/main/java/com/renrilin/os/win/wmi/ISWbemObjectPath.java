package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemObjectPath; ISWbemObjectPathImpl makes its calls.
 */
public interface ISWbemObjectPath extends IDispatch {
}
