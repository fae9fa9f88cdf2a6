/*
 * Wraps a COM dispatch interface for a refresher, a collection of refreshable items, mapping each
 * Java method to a fixed slot through invokeStandardVirtualMethod. add and addEnum each return a
 * new ISWbemRefreshableItemImpl filled in by the native call, item looks one up by Int32 index,
 * and each item leads back here through its getRefresher. Input objects go out as Const wrappers,
 * or PTR_NULL when null, and optional arguments the caller leaves out go out as unspecified
 * Variants. Overloads of one operation share a slot and differ only in how the argument list is
 * built.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemServicesEx;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemRefresherImpl extends IDispatchImpl implements com.renrilin.os.win.wmi.ISWbemRefresher
{
    public ISWbemRefresherImpl()
    {
    }

    /**
     * Protected, and used by clone to rebuild a wrapper from an existing implementation.
     */
    protected ISWbemRefresherImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }


    public ISWbemRefresherImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    public ISWbemRefresherImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    public ISWbemRefresherImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * pUnk starts empty and is filled through the pointer by the native call at slot 7.
     */
    public IUnknown get_NewEnum() throws ComException
    {
        IUnknownImpl pUnk = new IUnknownImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(pUnk == null) ? PTR_NULL : new Pointer(pUnk)});
        return pUnk;
    }

    /**
     * iIndex goes by value, followed by the output pointer for the item wrapper.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem item(Int32 iIndex) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{iIndex, (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * The count is whatever the native call writes through the pointer to iCount.
     */
    public Int32 getCount() throws ComException
    {
        Int32 iCount = new Int32();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(iCount == null) ? PTR_NULL : new Pointer(iCount)});
        return iCount;
    }

    /**
     * objWbemServices and objWbemNamedValueSet are cast to Parameter before being wrapped in
     * Const, so each object passed must be a Parameter at run time or the cast throws
     * ClassCastException; five arguments go out, ending with the output pointer.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsInstancePath == null) ? PTR_NULL : new Const(bsInstancePath), iFlags, (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * optParams2 supplies the flags and named-value-set positions in that order; with a
     * one-element array, for example, the flags come from optParams2[0] and the named value set
     * goes out unspecified, and elements past the second are ignored.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath, Variant optParams2[]) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsInstancePath == null) ? PTR_NULL : new Const(bsInstancePath), ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(), ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * Both optional positions go out unspecified, the same list the array overload builds from a
     * null or empty array.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem add(ISWbemServicesEx objWbemServices, BStr bsInstancePath) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsInstancePath == null) ? PTR_NULL : new Const(bsInstancePath), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * Takes a class name where add takes an instance path and uses slot 11, otherwise building its
     * five arguments the same way as add.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsClassName == null) ? PTR_NULL : new Const(bsClassName), iFlags, (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * Same array handling as the add overload: position three from optParams2[0], position four
     * from optParams2[1], unspecified when missing.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName, Variant optParams2[]) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsClassName == null) ? PTR_NULL : new Const(bsClassName), ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(), ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * Both optional positions go out as unspecified Variants.
     */
    public com.renrilin.os.win.wmi.ISWbemRefreshableItem addEnum(ISWbemServicesEx objWbemServices, BStr bsClassName) throws ComException
    {
        ISWbemRefreshableItemImpl objWbemRefreshableItem = new ISWbemRefreshableItemImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(objWbemServices == null) ? PTR_NULL : new Const((Parameter) objWbemServices), (bsClassName == null) ? PTR_NULL : new Const(bsClassName), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), (objWbemRefreshableItem == null) ? PTR_NULL : new Pointer(objWbemRefreshableItem)});
        return objWbemRefreshableItem;
    }

    /**
     * Removes by index with flags; no output pointer is sent, so nothing is read back.
     */
    public void remove(Int32 iIndex, Int32 iFlags) throws ComException
    {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{iIndex, iFlags});
    }

    /**
     * iIndex is still required; only the flags position is left unspecified.
     */
    public void remove(Int32 iIndex) throws ComException
    {
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{iIndex, Variant.createUnspecifiedParameter()});
    }

    /**
     * Sends only the flags to slot 13; the call carries no item arguments and returns nothing.
     */
    public void refresh(Int32 iFlags) throws ComException
    {
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{iFlags});
    }

    /**
     * The flags position goes out as an unspecified Variant.
     */
    public void refresh() throws ComException
    {
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{Variant.createUnspecifiedParameter()});
    }

    /**
     * Getter and setter for this setting sit in consecutive slots 14 and 15; the getter reads
     * through a pointer into a new VariantBool, while the setter sends its VariantBool by value.
     */
    public com.jniwrapper.win32.automation.types.VariantBool getAutoReconnect() throws ComException
    {
        com.jniwrapper.win32.automation.types.VariantBool bCount = new com.jniwrapper.win32.automation.types.VariantBool();
        invokeStandardVirtualMethod(14, (byte) 2, new Parameter[]{(bCount == null) ? PTR_NULL : new Pointer(bCount)});
        return bCount;
    }

    public void setAutoReconnect(VariantBool bCount) throws ComException
    {
        invokeStandardVirtualMethod(15, (byte) 2, new Parameter[]{bCount});
    }

    /**
     * Sends an empty argument list to slot 16, so no index or flags are involved.
     */
    public void deleteAll() throws ComException
    {
        invokeStandardVirtualMethod(16, (byte) 2, new Parameter[]{});
    }

    /**
     * _iid and INTERFACE_IDENTIFIER hold the same identifier and must be changed together.
     */
    private static final IID _iid = IID.create("{14D8250E-D9C2-11D3-B38F-00105A1F473A}");
    public static final String INTERFACE_IDENTIFIER = "{14D8250E-D9C2-11D3-B38F-00105A1F473A}";

    public IID getIID()
    {
        return _iid;
    }

    /**
     * Builds a new wrapper from this one through the protected IUnknownImpl constructor.
     */
    public Object clone()
    {
        return new ISWbemRefresherImpl(this);
    }
}
