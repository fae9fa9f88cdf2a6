/*
 * Wraps a COM interface whose three own methods sit at vtable slots 3, 4 and 5, after the IUnknown
 * slots, and calls each through invokeStandardVirtualMethod. cancel and invokeWait pass an empty
 * Parameter array, so a failure reaches the caller only as ComException. queryStatus hands the
 * native side addresses to write into, and callers read the results from the objects they passed
 * once the call returns.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.jniwrapper.Int;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class IVssAsyncImpl extends IUnknownImpl implements IVssAsync {

  public static final String INTERFACE_IDENTIFIER = "{C7B98A22-222D-4E62-B875-1A44980634AF}";

  /**
   * Built once from INTERFACE_IDENTIFIER and shared by every instance through getIID.
   */
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  public IVssAsyncImpl() {
    super();
  }

  protected IVssAsyncImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public IVssAsyncImpl(IUnknown that) throws ComException {
    super(that);
  }

  public IVssAsyncImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  public IVssAsyncImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext)
      throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public void cancel() throws ComException {
    final int ordinal = 3;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {});
  }

  public void invokeWait() throws ComException {
    final int ordinal = 4;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {});
  }

  /**
   * Both arguments are passed by address so the native method can fill them; a null argument sends
   * PTR_NULL in its place while the other is still passed.
   */
  public void queryStatus(final HResult pHrResult, final Int pReserved) throws ComException {
    final int ordinal = 5;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pHrResult == null ? PTR_NULL : new Pointer(pHrResult),
        pReserved == null ? PTR_NULL : new Pointer(pReserved)
    });
  }

  /**
   * Same slot 5: the array argument is wrapped in a PrimitiveArray and its address is passed, so
   * the native side writes into the array's storage, while the other argument keeps the
   * single-object handling.
   */
  public void queryStatus(final HResult[] pHrResult, final Int pReserved) throws ComException {
    final int ordinal = 5;
    final PrimitiveArray pHrResultArray = new PrimitiveArray(pHrResult);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pHrResultArray == null ? PTR_NULL : new Pointer(pHrResultArray),
        pReserved == null ? PTR_NULL : new Pointer(pReserved)
    });
  }

  /**
   * Mirror of the overload above, with the reserved value as the array instead of the result.
   */
  public void queryStatus(final HResult pHrResult, final Int[] pReserved) throws ComException {
    final int ordinal = 5;
    final PrimitiveArray pReservedArray = new PrimitiveArray(pReserved);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pHrResult == null ? PTR_NULL : new Pointer(pHrResult),
        pReservedArray == null ? PTR_NULL : new Pointer(pReservedArray)
    });
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Returns a new wrapper of the same type via the protected copy constructor.
   */
  public Object clone() {
    return new IVssAsyncImpl(this);
  }
}
