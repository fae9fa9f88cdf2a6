package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.IUnknown;

/**
 * The Volume Shadow Copy COM interface IVssEnumObject; IVssEnumObjectImpl makes its calls.
 */
public interface IVssEnumObject extends IUnknown {
}
