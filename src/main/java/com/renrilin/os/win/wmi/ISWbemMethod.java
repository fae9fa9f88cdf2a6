package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemMethod; ISWbemMethodImpl makes its calls.
 */
public interface ISWbemMethod extends IDispatch {
}
