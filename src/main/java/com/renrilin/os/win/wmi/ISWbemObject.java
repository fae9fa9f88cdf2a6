package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemObject; ISWbemObjectImpl makes its calls.
 */
public interface ISWbemObject extends IDispatch {
}
