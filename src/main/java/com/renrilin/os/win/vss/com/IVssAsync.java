package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.IUnknown;

/**
 * The Volume Shadow Copy COM interface IVssAsync; IVssAsyncImpl makes its calls.
 */
public interface IVssAsync extends IUnknown {
}
