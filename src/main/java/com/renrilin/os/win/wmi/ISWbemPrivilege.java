package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemPrivilege; ISWbemPrivilegeImpl makes its calls.
 */
public interface ISWbemPrivilege extends IDispatch {
}
