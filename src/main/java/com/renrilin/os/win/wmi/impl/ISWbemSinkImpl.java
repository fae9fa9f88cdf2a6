/*
 * Wraps a COM sink interface through JNIWrapper. The constructors pass straight to IDispatchImpl,
 * and the one call added here, cancel, invokes virtual-table slot 7 with an empty argument array.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemSink;
import com.jniwrapper.Parameter;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemSinkImpl extends IDispatchImpl implements ISWbemSink {

    public static final String INTERFACE_IDENTIFIER = "{75718C9F-F029-11D1-A1AC-00C04FB6C223}";
    /**
     * The IID is built once per class load and shared by every instance through getIID.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemSinkImpl() {
    }

    protected ISWbemSinkImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemSinkImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemSinkImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemSinkImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    public void cancel() throws ComException {
        // An empty Parameter array is passed because this slot takes no arguments besides the
        // interface pointer itself.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{});
    }

    public IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Clone wraps this instance in a new ISWbemSinkImpl through a one-argument constructor.
        return new ISWbemSinkImpl(this);
    }

}
