package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemMethodSet; ISWbemMethodSetImpl makes its calls.
 */
public interface ISWbemMethodSet extends IDispatch {
}
