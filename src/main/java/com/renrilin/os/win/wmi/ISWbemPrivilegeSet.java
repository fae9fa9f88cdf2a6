package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemPrivilegeSet; ISWbemPrivilegeSetImpl makes its calls.
 */
public interface ISWbemPrivilegeSet extends IDispatch {
}
