package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemSecurity; ISWbemSecurityImpl makes its calls.
 */
public interface ISWbemSecurity extends IDispatch {
}
