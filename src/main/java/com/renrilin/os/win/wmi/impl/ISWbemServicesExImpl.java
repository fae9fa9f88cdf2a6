/*
 * Wraps a COM automation interface for Java callers through JNIWrapper, adding put and putAsync
 * calls to those inherited from ISWbemServicesImpl. Each overload builds a Parameter array and
 * hands it to invokeStandardVirtualMethod. Every put uses virtual-table slot 26 and every putAsync
 * uses slot 27, so the overloads of a name differ only in how they fill the argument list. Null
 * Java references become PTR_NULL, and omitted optional arguments become unspecified Variants. put
 * returns a path object that it passes to the native call through an out pointer, while putAsync
 * returns nothing.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemServicesEx;
import com.renrilin.os.win.wmi.ISWbemSink;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemServicesExImpl extends ISWbemServicesImpl implements ISWbemServicesEx
{
    public static final String INTERFACE_IDENTIFIER = "{D2F68443-85DC-427E-91D8-366554CC754C}";
    /**
     * The IID is parsed once, when the class loads, and every instance returns this same object
     * from getIID.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemServicesExImpl()
    {
    }

    protected ISWbemServicesExImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }

    public ISWbemServicesExImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    public ISWbemServicesExImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    /**
     * Like the two-argument form, but it also passes pUnkOuter through to the superclass, which
     * takes it as the outer object for COM aggregation.
     */
    public ISWbemServicesExImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * The path object is allocated before the call and wrapped in a Pointer as the fourth
     * argument, so the native method can write its result into it. That same object is then
     * returned, cast to the interface type.
     */
    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // The argument order must stay object, flags, named-value set, out path, because the
        // native slot reads its arguments by position.
        invokeStandardVirtualMethod(26, (byte)2, new Parameter[]{
            objWbemObject == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            iFlags,
            objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
            objWbemObjectPath == null ? PTR_NULL : new Pointer(objWbemObjectPath)
        });
        return (ISWbemObjectPath)objWbemObjectPath;
    }

    /**
     * optParams1 fills the flags and named-value positions in order. For example, an array of
     * length 1 supplies flags from index 0 and leaves the named-value set unspecified. A null or
     * empty array leaves both unspecified, and elements past index 1 are ignored.
     */
    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject, Variant[] optParams1) throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(26, (byte)2, new Parameter[]{
            (objWbemObject) == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            ((optParams1 != null) && (optParams1.length > 0)) ? optParams1[0] : Variant.createUnspecifiedParameter(),
            ((optParams1 != null) && (optParams1.length > 1)) ? optParams1[1] : Variant.createUnspecifiedParameter(),
            (objWbemObjectPath == null) ? PTR_NULL : new Pointer(objWbemObjectPath)
        });
        return (ISWbemObjectPath)objWbemObjectPath;
    }

    /**
     * Same call as the other put overloads, with both optional positions sent as unspecified
     * Variants.
     */
    public ISWbemObjectPath put(ISWbemObjectEx objWbemObject) throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(26, (byte)2, new Parameter[]{
            (objWbemObject) == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            (objWbemObjectPath == null) ? PTR_NULL : new Pointer(objWbemObjectPath)
        });
        return (ISWbemObjectPath)objWbemObjectPath;
    }

    /**
     * No out pointer is passed, so nothing is written back into a Java object by this call.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException
    {
        invokeStandardVirtualMethod(27, (byte)2, new Parameter[]{
            (objWbemSink) == null ? PTR_NULL : new Const((Parameter)objWbemSink),
            objWbemObject == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            iFlags,
            objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
            objWbemAsyncContext == null ? PTR_NULL : new Const((Parameter)objWbemAsyncContext)
        });
    }

    /**
     * optParams2 maps indexes 0, 1 and 2 to flags, named-value set and async context. For example,
     * length 2 leaves the context unspecified, and elements past index 2 are ignored.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject, Variant[] optParams2) throws ComException
    {
        invokeStandardVirtualMethod(27, (byte)2, new Parameter[]{
            (objWbemSink) == null ? PTR_NULL : new Const((Parameter)objWbemSink),
            objWbemObject == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            ((optParams2 != null) && (optParams2.length > 0)) ? optParams2[0] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 1)) ? optParams2[1] : Variant.createUnspecifiedParameter(),
            ((optParams2 != null) && (optParams2.length > 2)) ? optParams2[2] : Variant.createUnspecifiedParameter()
        });
    }

    /**
     * All three optional positions are sent as unspecified Variants.
     */
    public void putAsync(ISWbemSink objWbemSink, ISWbemObjectEx objWbemObject) throws ComException
    {
        invokeStandardVirtualMethod(27, (byte)2, new Parameter[]{
            (objWbemSink) == null ? PTR_NULL : new Const((Parameter)objWbemSink),
            objWbemObject == null ? PTR_NULL : new Const((Parameter)objWbemObject),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter(),
            Variant.createUnspecifiedParameter()
        });
    }

    public IID getIID()
    {
        return _iid;
    }

    public Object clone()
    {
        // Clone passes this wrapper to a one-argument constructor, which hands it on to the
        // superclass constructor.
        return new ISWbemServicesExImpl(this);
    }

}
