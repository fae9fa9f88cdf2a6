/*
 * Exposes fourteen native methods of a COM interface as Java calls on vtable slots 3 to 16,
 * numbered in declaration order after the three IUnknown slots. Every method packs its arguments
 * into a Parameter array and calls invokeStandardVirtualMethod with its slot number. Overloads
 * that share a name also share a slot. They differ only in whether one argument is a single object
 * or a Java array wrapped in PrimitiveArray or ComplexArray. Results come back when the native
 * side writes into objects the caller passed, not through return values, so callers read those
 * objects after the call.
 */
package com.renrilin.os.win.vss.com.impl;

import com.renrilin.os.win.vss.com.IVssAsync;
import com.renrilin.os.win.vss.com.IVssCoordinator;
import com.renrilin.os.win.vss.com.IVssEnumObject;
import com.renrilin.os.win.vss.com._VSS_OBJECT_TYPE;
import com.renrilin.os.win.vss.com._VSS_SNAPSHOT_PROP;
import com.jniwrapper.ComplexArray;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.WideString;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.GUID;
import com.jniwrapper.win32.com.types.IID;

public class IVssCoordinatorImpl extends IUnknownImpl implements IVssCoordinator {

  public static final String INTERFACE_IDENTIFIER = "{93BA4344-AA56-403E-87F2-819650FEDACD}";

  /**
   * Built once from INTERFACE_IDENTIFIER and returned by getIID for every instance.
   */
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  public IVssCoordinatorImpl() {
    super();
  }

  /**
   * Copy constructor used by clone so the copy keeps this concrete type.
   */
  protected IVssCoordinatorImpl(IUnknownImpl that) throws ComException {
    super(that);
  }

  public IVssCoordinatorImpl(IUnknown that) throws ComException {
    super(that);
  }

  /**
   * Creates a new COM object for clsid in the given context rather than wrapping an existing
   * pointer; creation failure is thrown as ComException.
   */
  public IVssCoordinatorImpl(final CLSID clsid, final ClsCtx dwClsContext) throws ComException {
    super(clsid, dwClsContext);
  }

  /**
   * Same, with pUnkOuter as the controlling outer object for COM aggregation.
   */
  public IVssCoordinatorImpl(final CLSID clsid, final IUnknownImpl pUnkOuter, final ClsCtx dwClsContext)
      throws ComException {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * lContext is passed by value as a 32-bit integer, the only argument of slot 3.
   */
  public void setContext(final Int32 lContext) throws ComException {
    final int ordinal = 3;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        lContext
    });
  }

  /**
   * The GUID is passed by address, so the native method can write an identifier into it; the
   * caller reads pSnapshotSetId after the call, and a null sends PTR_NULL.
   */
  public void startSnapshotSet(final GUID pSnapshotSetId) throws ComException {
    final int ordinal = 4;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pSnapshotSetId == null ? PTR_NULL : new Pointer(pSnapshotSetId)
    });
  }

  /**
   * Same slot 4, but the GUID array is wrapped in a PrimitiveArray and the array's address is
   * passed instead of a single GUID's.
   */
  public void startSnapshotSet(final GUID[] pSnapshotSetId) throws ComException {
    final int ordinal = 4;
    final PrimitiveArray pSnapshotSetIdArray = new PrimitiveArray(pSnapshotSetId);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {pSnapshotSetIdArray == null ? PTR_NULL : new Pointer(
        pSnapshotSetIdArray)});
  }

  /**
   * Mixes three passing styles in native order: the volume name by const pointer as input,
   * ProviderId by value, and pSnapshotId by writable pointer so the native side can fill it.
   */
  public void addToSnapshotSet(final WideString pwszVolumeName, final GUID ProviderId,
                               final GUID pSnapshotId) throws ComException {
    final int ordinal = 5;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        ProviderId,
        pSnapshotId == null ? PTR_NULL : new Pointer(pSnapshotId)
    });
  }

  public void addToSnapshotSet(final WideString pwszVolumeName, final GUID ProviderId,
                               final GUID[] pSnapshotId) throws ComException {
    final int ordinal = 5;
    final PrimitiveArray pSnapshotIdArray = new PrimitiveArray(pSnapshotId);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        ProviderId,
        pSnapshotIdArray == null ? PTR_NULL : new Pointer(pSnapshotIdArray)
    });
  }

  /**
   * pWriterCallback is wrapped in Const instead of a Pointer, cast through Object so it fits the
   * Parameter array. ppAsync is passed by pointer so the native side can store into it. Either one
   * may be null and is then sent as PTR_NULL.
   */
  public void doSnapshotSet(final IDispatch pWriterCallback, final IVssAsync ppAsync) throws ComException {
    final int ordinal = 6;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pWriterCallback == null ? PTR_NULL : (Parameter) (Object) new Const((Parameter) pWriterCallback),
        ppAsync == null ? PTR_NULL : new Pointer((Parameter) ppAsync)
    });
  }

  /**
   * Array overloads of slot 6 use a ComplexArray for whichever argument is an array and keep the
   * single-object handling for the other, so the argument order stays identical across all three
   * forms.
   */
  public void doSnapshotSet(final IDispatch[] pWriterCallback, final IVssAsync ppAsync) throws ComException {
    final int ordinal = 6;
    final ComplexArray pWriterCallbackArray = new ComplexArray((Parameter[]) pWriterCallback);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {pWriterCallbackArray == null ? PTR_NULL : (Parameter) (Object) new Const(
        pWriterCallbackArray), ppAsync == null ? PTR_NULL : new Pointer((Parameter) ppAsync)});
  }

  public void doSnapshotSet(final IDispatch pWriterCallback, final IVssAsync[] ppAsync) throws ComException {
    final int ordinal = 6;
    final ComplexArray ppAsyncArray = new ComplexArray((Parameter[]) ppAsync);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        pWriterCallback == null ? PTR_NULL : (Parameter) (Object) new Const((Parameter) pWriterCallback),
        ppAsyncArray == null ? PTR_NULL : new Pointer(ppAsyncArray)
    });
  }

  /**
   * SnapshotId goes by value and pProp by address, so the structure the caller passes is filled by
   * the native call.
   */
  public void getSnapshotProperties(final GUID SnapshotId, final _VSS_SNAPSHOT_PROP pProp)
      throws ComException {
    final int ordinal = 7;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotId,
        pProp == null ? PTR_NULL : new Pointer(pProp)
    });
  }

  public void getSnapshotProperties(final GUID SnapshotId, final _VSS_SNAPSHOT_PROP[] pProp)
      throws ComException {
    final int ordinal = 7;
    // The structure array is wrapped in a PrimitiveArray, whose address replaces the single
    // structure's.
    final PrimitiveArray pPropArray = new PrimitiveArray(pProp);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotId,
        pPropArray == null ? PTR_NULL : new Pointer(pPropArray)
    });
  }

  /**
   * Five arguments in native order: the id by value, then both input strings by const pointer,
   * then the attribute flags by value. pwszExposed goes as a pointer to the caller's Pointer, so
   * the native side can store an address into it. Either input string may be null and is then sent
   * as PTR_NULL.
   */
  public void exposeSnapshot(final GUID SnapshotId, final WideString wszPathFromRoot,
                             final Int32 lAttributes, final WideString wszExpose,
                             final Pointer pwszExposed) throws ComException {
    final int ordinal = 8;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotId,
        wszPathFromRoot == null ? PTR_NULL : new Pointer.Const(wszPathFromRoot),
        lAttributes,
        wszExpose == null ? PTR_NULL : new Pointer.Const(wszExpose),
        pwszExposed == null ? PTR_NULL : new Pointer(pwszExposed)
    });
  }

  public void exposeSnapshot(final GUID SnapshotId, final WideString wszPathFromRoot,
                             final Int32 lAttributes, final WideString wszExpose,
                             final Pointer[] pwszExposed) throws ComException {
    final int ordinal = 8;
    final PrimitiveArray pwszExposedArray = new PrimitiveArray(pwszExposed);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotId,
        wszPathFromRoot == null ? PTR_NULL : new Pointer.Const(wszPathFromRoot),
        lAttributes,
        wszExpose == null ? PTR_NULL : new Pointer.Const(wszExpose),
        pwszExposedArray == null ? PTR_NULL : new Pointer(pwszExposedArray)
    });
  }

  /**
   * Slot 9 takes the id by value and hands back its result through the pointer built from ppAsync.
   */
  public void remountReadWrite(final GUID SnapshotId, final IVssAsync ppAsync) throws ComException {
    final int ordinal = 9;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotId,
        ppAsync == null ? PTR_NULL : new Pointer((Parameter) ppAsync)
    });
  }

  public void remountReadWrite(final GUID SnapshotId, final IVssAsync[] ppAsync) throws ComException {
    final int ordinal = 9;
    // ComplexArray is used here, as for other interface-typed arrays, while GUID and integer
    // arrays use PrimitiveArray.
    final ComplexArray ppAsyncArray = new ComplexArray((Parameter[]) ppAsync);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {SnapshotId, ppAsyncArray == null ? PTR_NULL : new Pointer(
        ppAsyncArray)});
  }

  /**
   * The BStr goes wrapped in Const, like the callback in doSnapshotSet, rather than by pointer;
   * ppAsync receives the output through its pointer.
   */
  public void importSnapshots(final BStr bstrXMLSnapshotSet, final IVssAsync ppAsync) throws ComException {
    final int ordinal = 10;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        bstrXMLSnapshotSet == null ? PTR_NULL : (Parameter) (Object) new Const(bstrXMLSnapshotSet),
        ppAsync == null ? PTR_NULL : new Pointer((Parameter) ppAsync)
    });
  }

  public void importSnapshots(final BStr bstrXMLSnapshotSet, final IVssAsync[] ppAsync)
      throws ComException {
    final int ordinal = 10;
    final ComplexArray ppAsyncArray = new ComplexArray((Parameter[]) ppAsync);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        bstrXMLSnapshotSet == null ? PTR_NULL : (Parameter) (Object) new Const(bstrXMLSnapshotSet),
        ppAsyncArray == null ? PTR_NULL : new Pointer(ppAsyncArray)
    });
  }

  /**
   * Both object types are enum values passed by value, and the enumerator is filled through the
   * pointer built from ppenum.
   */
  public void query(final GUID QueriedObjectId, final _VSS_OBJECT_TYPE eQueriedObjectType,
                    final _VSS_OBJECT_TYPE eReturnedObjectsType, final IVssEnumObject ppenum) throws ComException {
    final int ordinal = 11;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        QueriedObjectId,
        eQueriedObjectType,
        eReturnedObjectsType,
        ppenum == null ? PTR_NULL : new Pointer((Parameter) ppenum)
    });
  }

  public void query(final GUID QueriedObjectId, final _VSS_OBJECT_TYPE eQueriedObjectType,
                    final _VSS_OBJECT_TYPE eReturnedObjectsType, final IVssEnumObject[] ppenum) throws ComException {
    final int ordinal = 11;
    final ComplexArray ppenumArray = new ComplexArray((Parameter[]) ppenum);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        QueriedObjectId,
        eQueriedObjectType,
        eReturnedObjectsType,
        ppenumArray == null ? PTR_NULL : new Pointer(ppenumArray)
    });
  }

  /**
   * Two outputs are passed by pointer here, plDeletedSnapshots and pNondeletedSnapshotID.
   * bForceDelete is an Int32 passed by value, so the flag is whatever integer the caller has set
   * in it.
   */
  public void deleteSnapshots(final GUID SourceObjectId, final _VSS_OBJECT_TYPE eSourceObjectType,
                              final Int32 bForceDelete, final Int32 plDeletedSnapshots,
                              final GUID pNondeletedSnapshotID) throws ComException {
    final int ordinal = 12;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SourceObjectId,
        eSourceObjectType,
        bForceDelete,
        plDeletedSnapshots == null ? PTR_NULL : new Pointer(plDeletedSnapshots),
        pNondeletedSnapshotID == null ? PTR_NULL : new Pointer(pNondeletedSnapshotID)
    });
  }

  /**
   * The three overloads of slot 12 differ only in which output, if any, is an array; all keep the
   * same five-argument order and null handling for the rest.
   */
  public void deleteSnapshots(final GUID SourceObjectId, final _VSS_OBJECT_TYPE eSourceObjectType,
                              final Int32 bForceDelete, final Int32[] plDeletedSnapshots,
                              final GUID pNondeletedSnapshotID) throws ComException {
    final int ordinal = 12;
    final PrimitiveArray plDeletedSnapshotsArray = new PrimitiveArray(plDeletedSnapshots);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SourceObjectId,
        eSourceObjectType,
        bForceDelete,
        plDeletedSnapshotsArray == null ? PTR_NULL : new Pointer(plDeletedSnapshotsArray),
        pNondeletedSnapshotID == null ? PTR_NULL : new Pointer(pNondeletedSnapshotID)
    });
  }

  public void deleteSnapshots(final GUID SourceObjectId, final _VSS_OBJECT_TYPE eSourceObjectType,
                              final Int32 bForceDelete, final Int32 plDeletedSnapshots,
                              final GUID[] pNondeletedSnapshotID) throws ComException {
    final int ordinal = 12;
    final PrimitiveArray pNondeletedSnapshotIDArray = new PrimitiveArray(pNondeletedSnapshotID);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SourceObjectId,
        eSourceObjectType,
        bForceDelete,
        plDeletedSnapshots == null ? PTR_NULL : new Pointer(plDeletedSnapshots),
        pNondeletedSnapshotIDArray == null ? PTR_NULL : new Pointer(pNondeletedSnapshotIDArray)
    });
  }

  /**
   * Only a GUID passed by value; nothing is written back, so a failure shows up only as
   * ComException.
   */
  public void breakSnapshotSet(final GUID SnapshotSetId) throws ComException {
    final int ordinal = 13;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        SnapshotSetId
    });
  }

  /**
   * The volume name is const input, and the Int32 output is written through its pointer; a null
   * output sends PTR_NULL.
   */
  public void isVolumeSupported(final GUID ProviderId, final WideString pwszVolumeName,
                                final Int32 pbSupportedByThisProvider) throws ComException {
    final int ordinal = 14;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId,
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        pbSupportedByThisProvider == null ? PTR_NULL : new Pointer(pbSupportedByThisProvider)
    });
  }

  public void isVolumeSupported(final GUID ProviderId, final WideString pwszVolumeName,
                                final Int32[] pbSupportedByThisProvider) throws ComException {
    final int ordinal = 14;
    final PrimitiveArray pbSupportedByThisProviderArray = new PrimitiveArray(pbSupportedByThisProvider);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId,
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        pbSupportedByThisProviderArray == null ? PTR_NULL : new Pointer(pbSupportedByThisProviderArray)
    });
  }

  /**
   * Two Int32 outputs follow the inputs, and each may be null on its own and is then passed as
   * PTR_NULL while the other is still written.
   */
  public void isVolumeSnapshotted(final GUID ProviderId, final WideString pwszVolumeName,
                                  final Int32 pbSnapshotsPresent, final Int32 plSnapshotCompatibility)
      throws ComException {
    final int ordinal = 15;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId,
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        pbSnapshotsPresent == null ? PTR_NULL : new Pointer(pbSnapshotsPresent),
        plSnapshotCompatibility == null ? PTR_NULL : new Pointer(plSnapshotCompatibility)
    });
  }

  /**
   * Array variants wrap one of the two outputs in a PrimitiveArray; the other output keeps its
   * single-object pointer.
   */
  public void isVolumeSnapshotted(final GUID ProviderId, final WideString pwszVolumeName,
                                  final Int32[] pbSnapshotsPresent, final Int32 plSnapshotCompatibility)
      throws ComException {
    final int ordinal = 15;
    final PrimitiveArray pbSnapshotsPresentArray = new PrimitiveArray(pbSnapshotsPresent);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId,
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        pbSnapshotsPresentArray == null ? PTR_NULL : new Pointer(pbSnapshotsPresentArray),
        plSnapshotCompatibility == null ? PTR_NULL : new Pointer(plSnapshotCompatibility)
    });
  }

  public void isVolumeSnapshotted(final GUID ProviderId, final WideString pwszVolumeName,
                                  final Int32 pbSnapshotsPresent, final Int32[] plSnapshotCompatibility)
      throws ComException {
    final int ordinal = 15;
    final PrimitiveArray plSnapshotCompatibilityArray = new PrimitiveArray(plSnapshotCompatibility);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        ProviderId,
        pwszVolumeName == null ? PTR_NULL : new Pointer.Const(pwszVolumeName),
        pbSnapshotsPresent == null ? PTR_NULL : new Pointer(pbSnapshotsPresent),
        plSnapshotCompatibilityArray == null ? PTR_NULL : new Pointer(plSnapshotCompatibilityArray)
    });
  }

  /**
   * The count and the GUIDs travel as separate arguments, and nothing here checks that they agree.
   * The caller must keep lWriterInstanceIdCount equal to the number of GUIDs supplied: 1 for this
   * single-GUID form, 3 for a three-element array. The GUIDs go by const pointer because they are
   * input only.
   */
  public void setWriterInstances(final Int32 lWriterInstanceIdCount,
                                 final GUID rgWriterInstanceId) throws ComException {
    final int ordinal = 16;
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        lWriterInstanceIdCount,
        rgWriterInstanceId == null ? PTR_NULL : new Pointer.Const(rgWriterInstanceId)
    });
  }

  public void setWriterInstances(final Int32 lWriterInstanceIdCount,
                                 final GUID[] rgWriterInstanceId) throws ComException {
    final int ordinal = 16;
    // The whole GUID array becomes one PrimitiveArray, so its address points at all elements in
    // sequence.
    final PrimitiveArray rgWriterInstanceIdArray = new PrimitiveArray(rgWriterInstanceId);
    invokeStandardVirtualMethod(ordinal, (byte) 2, new Parameter[] {
        lWriterInstanceIdCount,
        rgWriterInstanceIdArray == null ? PTR_NULL : new Pointer.Const(rgWriterInstanceIdArray)
    });
  }

  public IID getIID() {
    return _iid;
  }

  /**
   * Returns a new wrapper of the same type through the protected copy constructor.
   */
  public Object clone() {
    return new IVssCoordinatorImpl(this);
  }
}
