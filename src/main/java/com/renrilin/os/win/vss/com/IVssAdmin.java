package com.renrilin.os.win.vss.com;

import com.jniwrapper.win32.com.IUnknown;

/**
 * The Volume Shadow Copy COM interface IVssAdmin; IVssAdminImpl makes its calls.
 */
public interface IVssAdmin extends IUnknown {
}
