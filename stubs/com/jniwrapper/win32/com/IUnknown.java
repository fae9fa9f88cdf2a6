// Stands in for the JNIWrapper library's IUnknown: the COM IUnknown interface.
package com.jniwrapper.win32.com;

public interface IUnknown {
}
