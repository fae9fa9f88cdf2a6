package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemServices; ISWbemServicesImpl makes its calls.
 */
public interface ISWbemServices extends IDispatch {
}
