/*
 * Wraps a COM dispatch interface for a named collection of qualifiers, turning each Java call into
 * a call on a fixed slot of the underlying object through invokeStandardVirtualMethod. A method
 * that yields a value creates an empty wrapper, passes a Pointer to it so the native call can fill
 * it, and returns that same wrapper. Name arguments that are null go out as PTR_NULL, and optional
 * trailing arguments the caller leaves out go out as unspecified Variants. Overloads of one
 * operation share a slot and differ only in how they build the argument list.
 */
package com.renrilin.os.win.wmi.impl;

import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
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

public class ISWbemQualifierSetImpl extends IDispatchImpl implements com.renrilin.os.win.wmi.ISWbemQualifierSet
{
    /**
     * The no-argument constructor leaves the wrapper unbound; the methods below use it to make the
     * empty targets that native calls write into.
     */
    public ISWbemQualifierSetImpl()
    {
    }

    /**
     * Protected, and used by clone to build a new wrapper from an existing implementation.
     */
    protected ISWbemQualifierSetImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }


    public ISWbemQualifierSetImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    public ISWbemQualifierSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    public ISWbemQualifierSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot numbers here start at 7 because IUnknown and IDispatch take the first seven entries of
     * a dispatch interface; pUnk starts empty and is filled through the pointer.
     */
    public IUnknown get_NewEnum() throws ComException
    {
        IUnknownImpl pUnk = new IUnknownImpl();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(pUnk == null) ? PTR_NULL : new Pointer(pUnk)});
        return pUnk;
    }

    /**
     * Looks a qualifier up by name, passing iFlags through unchanged, and returns the
     * ISWbemQualifierImpl the native call fills in.
     */
    public com.renrilin.os.win.wmi.ISWbemQualifier item(BStr Name, Int32 iFlags) throws ComException
    {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{(Name == null) ? PTR_NULL : new Const(Name), iFlags, (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    public com.renrilin.os.win.wmi.ISWbemQualifier item(BStr Name) throws ComException
    {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        // This uses the same slot as the flagged overload, with the flags argument sent as a zero
        // Int32.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{(Name == null) ? PTR_NULL : new Const(Name), new Int32(0), (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    /**
     * The returned Int32 holds whatever the native call wrote through the pointer to iCount.
     */
    public Int32 getCount() throws ComException
    {
        Int32 iCount = new Int32();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(iCount == null) ? PTR_NULL : new Pointer(iCount)});
        return iCount;
    }

    /**
     * The three VariantBool flags and iFlags go by value in positions three to six, between the
     * name and value inputs and the output pointer, seven parameters in all.
     */
    public com.renrilin.os.win.wmi.ISWbemQualifier add(BStr strName, Variant varVal, VariantBool bPropagatesToSubclass, VariantBool bPropagatesToInstance, VariantBool bIsOverridable, Int32 iFlags) throws ComException
    {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        // varVal is sent as a constant pointer, so the caller's Variant is passed by reference as
        // input only.
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Const(strName), (varVal == null) ? PTR_NULL : new Pointer.Const(varVal), bPropagatesToSubclass, bPropagatesToInstance, bIsOverridable, iFlags, (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    /**
     * Fills the four positions after the value from optParams2 in order and sends an unspecified
     * Variant for each one the array lacks; with a two-element array, for example, the first two
     * positions take optParams2[0] and optParams2[1] and the last two are unspecified, while a
     * null array leaves all four unspecified. Elements past the fourth are ignored.
     */
    public com.renrilin.os.win.wmi.ISWbemQualifier add(BStr strName, Variant varVal, Variant optParams2[]) throws ComException
    {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Const(strName), (varVal == null) ? PTR_NULL : new Pointer.Const(varVal), ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(), ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(), ((optParams2 != null) && (optParams2.length > 2)) ? optParams2[2] : Variant.createUnspecifiedParameter(), ((optParams2 != null) && (optParams2.length > 3)) ? optParams2[3] : Variant.createUnspecifiedParameter(), (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    /**
     * Sends all four optional positions as unspecified Variants, the same argument list the array
     * overload builds from a null or empty array.
     */
    public com.renrilin.os.win.wmi.ISWbemQualifier add(BStr strName, Variant varVal) throws ComException
    {
        ISWbemQualifierImpl objWbemQualifier = new ISWbemQualifierImpl();
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Const(strName), (varVal == null) ? PTR_NULL : new Pointer.Const(varVal), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), (objWbemQualifier == null) ? PTR_NULL : new Pointer(objWbemQualifier)});
        return objWbemQualifier;
    }

    /**
     * No output pointer is sent, so nothing is read back after the call.
     */
    public void remove(BStr strName, Int32 iFlags) throws ComException
    {
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Const(strName), iFlags});
    }

    /**
     * Where item(BStr) sends a zero Int32 for the flags, this overload sends an unspecified
     * Variant in that position.
     */
    public void remove(BStr strName) throws ComException
    {
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(strName == null) ? PTR_NULL : new Const(strName), Variant.createUnspecifiedParameter()});
    }

    /**
     * _iid and INTERFACE_IDENTIFIER spell the same identifier and must be kept equal; getIID
     * returns the IID built once here.
     */
    private static final IID _iid = IID.create("{9B16ED16-D3DF-11D1-8B08-00600806D9B6}");
    public static final String INTERFACE_IDENTIFIER = "{9B16ED16-D3DF-11D1-8B08-00600806D9B6}";

    public IID getIID()
    {
        return _iid;
    }

    /**
     * Builds a new wrapper from this one through the protected IUnknownImpl constructor.
     */
    public Object clone()
    {
        return new ISWbemQualifierSetImpl(this);
    }
}
