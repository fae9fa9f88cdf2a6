/*
 * Wraps a COM automation event source. The virtual-table slots start at 7 because IDispatch takes
 * slots 0 to 6: slot 7 returns the next event object and slot 8 returns a security object. Each
 * call creates an empty Java wrapper, passes its address for the native method to fill, and
 * returns that wrapper, so every call yields a new one.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemEventSourceImpl extends IDispatchImpl implements ISWbemEventSource {
    public static final String INTERFACE_IDENTIFIER = "{27D54D92-0EBE-11D2-8B22-00600806D9B6}";

    private static final IID _iid = IID.create("{27D54D92-0EBE-11D2-8B22-00600806D9B6}");

    public ISWbemEventSourceImpl() {
        super();
    }

    protected ISWbemEventSourceImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public ISWbemEventSourceImpl(IUnknown that) throws ComException {
        super(that);
    }

    public ISWbemEventSourceImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public ISWbemEventSourceImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext)
                                                                                          throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * iTimeoutMs is passed by value ahead of the address of the new ISWbemObjectImpl, which the
     * native call fills.
     */
    public ISWbemObject nextEvent(Int32 iTimeoutMs) throws ComException {
        final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(7/* vTableCount */, (byte) 2, new Parameter[]{
                iTimeoutMs, objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Uses the same slot 7 but sends an unspecified Variant in place of the timeout, so the native
     * side treats that argument as omitted.
     */
    public ISWbemObject nextEvent() throws ComException {
        final ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(7/* vTableCount */, (byte) 2, new Parameter[]{
                Variant.createUnspecifiedParameter(),
                objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 8 writes into a new ISWbemSecurityImpl through its address, and that wrapper is
     * returned.
     */
    public ISWbemSecurity getSecurity_() throws ComException {
        final ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(8/* vTableCount */, (byte) 2, new Parameter[]{objWbemSecurity == null ? PTR_NULL
                : new Pointer(objWbemSecurity)});
        return objWbemSecurity;
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Builds a new wrapper from this instance through the protected copy constructor.
     */
    public Object clone() {
        return new ISWbemEventSourceImpl(this);
    }
}
