package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemQualifierSet; ISWbemQualifierSetImpl makes its calls.
 */
public interface ISWbemQualifierSet extends IDispatch {
}
