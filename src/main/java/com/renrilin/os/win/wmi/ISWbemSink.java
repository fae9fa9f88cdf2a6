package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemSink; ISWbemSinkImpl makes its calls.
 */
public interface ISWbemSink extends IDispatch {
}
