package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.IUnknown;

/**
 * The Volume Shadow Copy COM interface IVssCoordinator; IVssCoordinatorImpl makes its calls.
 */
public interface IVssCoordinator extends IUnknown {
}
