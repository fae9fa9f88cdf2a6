/*
 * Wraps a native COM enumerator so Java callers can call its methods. Each method sends its
 * arguments to one slot of the object's virtual table through invokeStandardVirtualMethod, which
 * is inherited from IUnknownImpl. The slots start at 3 because IUnknown's three methods use slots
 * 0 to 2. Output arguments are passed by address, so the native method writes into the Java-side
 * holders. A null output argument is sent as PTR_NULL.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_OBJECT_PROP;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.UInt32;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class IVssEnumObjectImpl extends IUnknownImpl implements IVssEnumObject {
    public static final String INTERFACE_IDENTIFIER = "{AE1C7110-2F60-11D3-8A39-00C04F72D8E3}";

    /**
     * Parsed from the same string as INTERFACE_IDENTIFIER and returned by getIID, so the two
     * literals must stay identical.
     */
    private static final IID _iid = IID.create("{AE1C7110-2F60-11D3-8A39-00C04F72D8E3}");

    public IVssEnumObjectImpl() {
        super();
    }

    protected IVssEnumObjectImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    public IVssEnumObjectImpl(IUnknown that) throws ComException {
        super(that);
    }

    public IVssEnumObjectImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    public IVssEnumObjectImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 3 receives celt by value, then the addresses of one result structure and of the
     * fetched-count holder for the native side to fill.
     */
    public void next(UInt32 celt, _VSS_OBJECT_PROP rgelt, UInt32 pceltFetched) throws ComException {
        invokeStandardVirtualMethod(3/* vTableCount */, (byte) 2, new Parameter[]{
                celt,
                rgelt == null ? PTR_NULL : new Pointer(rgelt),
                pceltFetched == null ? PTR_NULL : new Pointer(pceltFetched)});
    }

    public void next(UInt32 celt, _VSS_OBJECT_PROP[] rgelt, UInt32 pceltFetched) throws ComException {
        // Wraps the Java array so the address of its storage goes to slot 3 in place of a single
        // structure.
        final PrimitiveArray rgeltArray = new PrimitiveArray(rgelt);
        invokeStandardVirtualMethod(3/* vTableCount */, (byte) 2, new Parameter[]{
                celt,
                rgeltArray == null ? PTR_NULL : new Pointer(rgeltArray),
                pceltFetched == null ? PTR_NULL : new Pointer(pceltFetched)});
    }

    public void next(UInt32 celt, _VSS_OBJECT_PROP rgelt, UInt32[] pceltFetched) throws ComException {
        // Same slot 3 call, but the fetched count is written through the address of a wrapped
        // UInt32 array.
        final PrimitiveArray pceltFetchedArray = new PrimitiveArray(pceltFetched);
        invokeStandardVirtualMethod(3/* vTableCount */, (byte) 2, new Parameter[]{
                celt,
                rgelt == null ? PTR_NULL : new Pointer(rgelt),
                pceltFetchedArray == null ? PTR_NULL : new Pointer(pceltFetchedArray)});
    }

    public void skip(UInt32 celt) throws ComException {
        // Slot 4 takes only the count, passed by value.
        invokeStandardVirtualMethod(4/* vTableCount */, (byte) 2, new Parameter[]{celt});
    }

    public void reset() throws ComException {
        // Slot 5 takes no arguments, so an empty parameter array is passed.
        invokeStandardVirtualMethod(5/* vTableCount */, (byte) 2, new Parameter[]{});
    }

    public void invokeClone(IVssEnumObject ppenum) throws ComException {
        // ppenum is cast to Parameter, so it must be a Parameter implementation such as
        // IVssEnumObjectImpl or the call throws ClassCastException. Its address goes to slot 6 to
        // receive the new enumerator.
        invokeStandardVirtualMethod(6/* vTableCount */, (byte) 2, new Parameter[]{
                ppenum == null ? PTR_NULL : new Pointer((Parameter) ppenum)});
    }

    public void invokeClone(IVssEnumObject[] ppenum) throws ComException {
        // The array cast succeeds only if the array's runtime component type extends Parameter,
        // for example an IVssEnumObjectImpl[].
        final ComplexArray ppenumArray = new ComplexArray((Parameter[]) ppenum);
        invokeStandardVirtualMethod(6/* vTableCount */, (byte) 2, new Parameter[]{
                ppenumArray == null ? PTR_NULL : new Pointer(ppenumArray)});
    }

    public IID getIID() {
        return _iid;
    }

    /**
     * Builds a new wrapper around this same native interface through the protected copy
     * constructor.
     */
    public Object clone() {
        return new IVssEnumObjectImpl(this);
    }
}
