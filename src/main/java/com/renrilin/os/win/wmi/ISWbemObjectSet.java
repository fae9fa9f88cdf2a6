package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemObjectSet; ISWbemObjectSetImpl makes its calls.
 */
public interface ISWbemObjectSet extends IDispatch {
}
