package com.renrilin.os.win.wmi;

import com.jniwrapper.win32.automation.IDispatch;

/**
 * The WMI scripting COM interface ISWbemRefreshableItem; ISWbemRefreshableItemImpl makes its calls.
 */
public interface ISWbemRefreshableItem extends IDispatch {
}
