// Stands in for the JNIWrapper library's IDispatch: the COM IDispatch interface.
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.com.IUnknown;

public interface IDispatch extends IUnknown {
}
