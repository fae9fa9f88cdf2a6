package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemRefresher; ISWbemRefresherImpl makes its calls.
 */
public interface ISWbemRefresher extends IDispatch {
}
