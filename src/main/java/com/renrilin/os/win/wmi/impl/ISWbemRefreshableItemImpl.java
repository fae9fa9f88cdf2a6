/*
 * Wraps a COM dispatch interface for one entry held by a refresher, mapping each Java call to a
 * fixed slot through invokeStandardVirtualMethod. Each getter creates an empty wrapper of the
 * matching type, passes a Pointer to it for the native call to fill, and returns it, so
 * getRefresher hands back an ISWbemRefresherImpl that leads back to the collection this entry came
 * from. The two remove overloads share slot 12 and differ only in the flags argument.
 */
package com.renrilin.os.win.wmi.impl;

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

public class ISWbemRefreshableItemImpl extends IDispatchImpl implements com.renrilin.os.win.wmi.ISWbemRefreshableItem
{
    public ISWbemRefreshableItemImpl()
    {
    }

    protected ISWbemRefreshableItemImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }


    public ISWbemRefreshableItemImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    public ISWbemRefreshableItemImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    public ISWbemRefreshableItemImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slots 7 to 11 are all getters that send a single output pointer and no inputs.
     */
    public Int32 getIndex() throws ComException
    {
        Int32 iIndex = new Int32();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(iIndex == null) ? PTR_NULL : new Pointer(iIndex)});
        return iIndex;
    }

    /**
     * The returned ISWbemRefresherImpl is a new wrapper on each call, filled by slot 8.
     */
    public com.renrilin.os.win.wmi.ISWbemRefresher getRefresher() throws ComException
    {
        ISWbemRefresherImpl objWbemRefresher = new ISWbemRefresherImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{(objWbemRefresher == null) ? PTR_NULL : new Pointer(objWbemRefresher)});
        return objWbemRefresher;
    }

    /**
     * The VariantBool is created empty and holds only what the native call writes through the
     * pointer.
     */
    public com.jniwrapper.win32.automation.types.VariantBool getIsSet() throws ComException
    {
        com.jniwrapper.win32.automation.types.VariantBool bIsSet = new com.jniwrapper.win32.automation.types.VariantBool();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(bIsSet == null) ? PTR_NULL : new Pointer(bIsSet)});
        return bIsSet;
    }

    /**
     * The Java type the caller sees is decided by the wrapper created here, ISWbemObjectExImpl,
     * while the native call only writes into it.
     */
    public com.renrilin.os.win.wmi.ISWbemObjectEx getObject() throws ComException
    {
        ISWbemObjectExImpl objWbemObject = new ISWbemObjectExImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Uses slot 11, right after getObject, with the same single output pointer pattern.
     */
    public com.renrilin.os.win.wmi.ISWbemObjectSet getObjectSet() throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Only the flags are sent; the entry to remove is the one this wrapper is bound to.
     */
    public void remove(Int32 iFlags) throws ComException
    {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{iFlags});
    }

    /**
     * Sends an unspecified Variant where the other overload sends iFlags.
     */
    public void remove() throws ComException
    {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{Variant.createUnspecifiedParameter()});
    }

    /**
     * _iid and INTERFACE_IDENTIFIER hold the same identifier and must be changed together.
     */
    private static final IID _iid = IID.create("{5AD4BF92-DAAB-11D3-B38F-00105A1F473A}");
    public static final String INTERFACE_IDENTIFIER = "{5AD4BF92-DAAB-11D3-B38F-00105A1F473A}";

    public IID getIID()
    {
        return _iid;
    }

    /**
     * Builds a new wrapper from this one through the protected IUnknownImpl constructor.
     */
    public Object clone()
    {
        return new ISWbemRefreshableItemImpl(this);
    }
}
