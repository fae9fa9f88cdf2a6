/*
 * Wraps a COM interface pointer and turns its native methods into Java calls. Each call packs its
 * arguments into a Parameter array and invokes a fixed vtable slot through
 * invokeStandardVirtualMethod, which it inherits from IUnknownImpl. Slots 0 to 2 belong to
 * IUnknown, so the methods here use slots 3 to 6 in the order they are declared. A null reference
 * argument is sent as PTR_NULL. Strings go as const pointers, and the enumerator argument goes as
 * a writable pointer.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAdmin;
import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_PROVIDER_TYPE;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

public class IVssAdminImpl extends IUnknownImpl implements IVssAdmin {

  /**
   * Parsed once into _iid, which getIID returns for every instance.
   */
  public static final String INTERFACE_IDENTIFIER = "{77ED5996-2F63-11D3-8A39-00C04F72D8E3}";

  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  public IVssAdminImpl() {
    super();
  }

  /**
   * Copy constructor used by clone so the copy keeps this concrete type.
   */
  protected IVssAdminImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public IVssAdminImpl(IUnknown that) throws ComException {
    super(that);
  }

  /**
   * Creates a new COM object for clsid in the given execution context instead of wrapping an
   * existing pointer; a failure surfaces as ComException.
   */
  public IVssAdminImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  /**
   * Same as above, but pUnkOuter is the controlling outer object for COM aggregation.
   */
  public IVssAdminImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext)
      throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  public void registerProvider(final GUID pProviderId, final GUID ClassId,
                               final WideString pwszProviderName,
                               final _VSS_PROVIDER_TYPE eProviderType,
                               final WideString pwszProviderVersion, final GUID ProviderVersionId)
      throws ComException {
    final int ordinal = 3;
    // GUIDs and the enum value are passed by value, and the two strings by const pointer; the
    // order here must match the native signature exactly.
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pProviderId,
        ClassId,
        pwszProviderName == null ? PTR_NULL : new Pointer.Const(pwszProviderName),
        eProviderType,
        pwszProviderVersion == null ? PTR_NULL : new Pointer.Const(pwszProviderVersion),
        ProviderVersionId
    });
  }

  public void unregisterProvider(final GUID ProviderId) throws ComException {
    final int ordinal = 4;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId
    });
  }

  /**
   * Both overloads target slot 5, the same native method; the native side writes into the object
   * behind the pointer, and the caller reads it after the call.
   */
  public void queryProviders(final IVssEnumObject ppenum) throws ComException {
    final int ordinal = 5;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ppenum == null ? PTR_NULL : new Pointer((Parameter) ppenum)
    });
  }

  public void queryProviders(final IVssEnumObject[] ppenum) throws ComException {
    final int ordinal = 5;
    // The array form wraps the Java elements in a ComplexArray and passes that array's address
    // instead of a single object's.
    final ComplexArray ppenumArray = new ComplexArray((Parameter[]) ppenum);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {ppenumArray == null ? PTR_NULL : new Pointer(ppenumArray)});
  }

  public void abortAllSnapshotsInProgress() throws ComException {
    final int ordinal = 6;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {});
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Returns a new wrapper built through the protected copy constructor.
   */
  public Object clone() {
    return new IVssAdminImpl(this);
  }
}
