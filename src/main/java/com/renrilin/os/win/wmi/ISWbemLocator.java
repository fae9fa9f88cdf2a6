package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemLocator; ISWbemLocatorImpl makes its calls.
 */
public interface ISWbemLocator extends IDispatch {
}
