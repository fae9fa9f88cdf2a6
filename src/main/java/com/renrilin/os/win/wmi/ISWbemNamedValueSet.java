package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemNamedValueSet; ISWbemNamedValueSetImpl makes its calls.
 */
public interface ISWbemNamedValueSet extends IDispatch {
}
