/*
 * Turns Java calls into native COM automation calls, each made through the inherited
 * invokeStandardVirtualMethod helper with a fixed first number and a positional Parameter array.
 * Each of the eighteen operations has three overloads: a fully typed one, one that takes a Variant
 * array whose elements fill the trailing arguments by position, and a short one that marks every
 * trailing argument as unspecified. Methods that return a result first create an empty
 * ISWbemObjectImpl, ISWbemObjectSetImpl or ISWbemEventSourceImpl, pass it last inside a Pointer so
 * the native call can fill it, and then return that same object. Async forms put the sink first
 * and return nothing. No call order is required between methods, and the only shared state is the
 * static interface identifier.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemEventSource;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.renrilin.os.win.wmi.ISWbemServices;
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

/**
 * The COM plumbing and the invoke helper come from IDispatchImpl. This class adds no instance
 * fields, so a call's outcome depends only on its arguments and on what the base class holds for
 * this instance. Every operation here is a thin adapter: it picks the argument layout and, where
 * there is a result, the wrapper type, and leaves marshalling and error reporting to the base
 * class, which reports failures as ComException.
 */
public class ISWbemServicesImpl extends IDispatchImpl implements ISWbemServices {
    /**
     * Interface identifier in its string form. It is public so other code can name the same value,
     * and it is parsed exactly once, into _iid.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415C-CB41-11D1-8B02-00600806D9B6}";

    /**
     * Built during class initialisation from INTERFACE_IDENTIFIER. getIID returns this one object
     * every time instead of parsing the string again.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Leaves all setup to the base class's no-argument constructor. This is the same
     * empty-construction pattern that the result-returning methods below use for their wrappers
     * before a native call fills them.
     */
    public ISWbemServicesImpl() {
    }

    /**
     * Hands an existing implementation object to the base class to wrap. Because the constructor
     * is protected, only subclasses and classes in this package can call it directly. Like the
     * other constructors, it reports failure as ComException.
     */
    protected ISWbemServicesImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Public way to wrap any IUnknown reference. All of the work, and any ComException, comes from
     * the matching base constructor.
     */
    public ISWbemServicesImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates a new COM object from a class identifier in the given context, instead of wrapping
     * an existing reference. Creation failures reach the caller as ComException.
     */
    public ISWbemServicesImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Same as the CLSID constructor, but also forwards an outer object for COM aggregation. Each
     * of the three values is passed to the base class unchanged.
     */
    public ISWbemServicesImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Builds four entries: object path, flags, named-value set, then the out slot. A null path or
     * set becomes PTR_NULL, so the native side sees a null pointer rather than an empty value.
     * iFlags is inserted as given. The named-value set must also be a Parameter; otherwise the
     * cast throws ClassCastException before any native call is made.
     */
    public ISWbemObject get(BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        // This wrapper holds nothing useful until invokeStandardVirtualMethod returns without a
        // ComException. The native side writes into it through the Pointer in the last entry.
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        // All three get overloads pass 7 and (byte) 2. They therefore reach the same native
        // operation, and only the contents of the argument list differ. The same pairing of one
        // number per operation holds for every other family in this class.
        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)
                }
        );
        // The caller receives the very object the native call wrote into, not a copy made after
        // the call.
        return objWbemObject;
    }

    /**
     * Here the array also covers the path. Element 0 is the path, 1 the flags and 2 the
     * named-value set, with the out slot still last. For example, an array {path, flags} fills the
     * first two positions and makes the third Variant.createUnspecifiedParameter(). A null or
     * empty array makes all three unspecified, and elements from index 3 on are ignored. An
     * element that is itself null is placed in the list unchanged.
     */
    public ISWbemObject get(Variant[] optParams) throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]{
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)
                }
        );
        return objWbemObject;
    }

    /**
     * Even the path is sent as unspecified, so the only meaningful entry is the out slot at the
     * end. The returned wrapper is whatever the native call produced for an operation with no
     * path.
     */
    public ISWbemObject get() throws ComException {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]{
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObject == null) ? PTR_NULL : new Pointer(objWbemObject)
                }
        );
        return objWbemObject;
    }

    /**
     * Five entries in order: sink, path, flags, named-value set, context. Each IDispatch is cast
     * to Parameter and wrapped as a Const, and each null one becomes PTR_NULL. Unlike get, there
     * is no out slot and the method returns void, so the only channel back to the caller is
     * through the sink.
     */
    public void getAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * The sink stays typed. Array elements 0 to 3 stand for path, flags, named-value set and
     * context, in that order. For example, a one-element array {path} leaves flags, set and
     * context unspecified. With more than four elements, the extras are dropped.
     */
    public void getAsync(IDispatch objWbemSink, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Only the sink is given. All four positions after it, path included, go out as unspecified
     * parameters.
     */
    public void getAsync(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Three entries and no out slot. The only sign of success is that no ComException is thrown. A
     * null path or named-value set becomes PTR_NULL, while iFlags is inserted as given.
     */
    public void delete(BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet)
                }
        );
    }

    /**
     * Only two array elements are read: 0 as flags and 1 as the named-value set. The path stays a
     * typed BStr in front of them. For example, an array of length 5 contributes only its first
     * two elements.
     */
    public void delete(BStr strObjectPath, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * The path is the only argument supplied; flags and named-value set are both unspecified.
     */
    public void delete(BStr strObjectPath) throws ComException {
        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Uses the same five-entry layout as the typed getAsync (sink, path, flags, named-value set,
     * context) but sends the operation number 10. Null object arguments become PTR_NULL.
     */
    public void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Sink and path are fixed. Array elements 0, 1 and 2 map to flags, named-value set and
     * context. For example, {flags} alone leaves the last two unspecified.
     */
    public void deleteAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * The path is sent after the sink, and the three trailing positions are unspecified.
     */
    public void deleteAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException {
        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Entries are class name, flags, named-value set and an ISWbemObjectSetImpl out slot. A null
     * class name reaches the native side as PTR_NULL rather than as an empty string. The returned
     * set is the object filled through that slot.
     */
    public ISWbemObjectSet instancesOf(BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                11,
                (byte) 2,
                new Parameter[]{
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Two array positions follow the class name: element 0 as flags and 1 as the named-value set.
     * For example, a length-1 array supplies flags and leaves the set unspecified.
     */
    public ISWbemObjectSet instancesOf(BStr strClass, Variant[] optParams) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                11,
                (byte) 2,
                new Parameter[]{
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Only the class name is given; the flags and named-value set positions are unspecified, and
     * the out slot is still last.
     */
    public ISWbemObjectSet instancesOf(BStr strClass) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                11,
                (byte) 2,
                new Parameter[]{
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Five entries: sink, class name, flags, named-value set, context. With no out slot, nothing
     * is returned, and any failure of the call itself is reported as ComException.
     */
    public void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(
                12,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * After sink and class name, array elements 0 to 2 fill flags, named-value set and context.
     * For example, a null array leaves all three unspecified.
     */
    public void instancesOfAsync(IDispatch objWbemSink, BStr strClass, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                12,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink and class name only, followed by three unspecified positions.
     */
    public void instancesOfAsync(IDispatch objWbemSink, BStr strClass) throws ComException {
        invokeStandardVirtualMethod(
                12,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strClass == null) ? PTR_NULL : new Const(strClass),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Entries are superclass name, flags, named-value set and the set wrapper. A null superclass
     * name is sent as PTR_NULL, which still yields a call rather than a Java-side failure.
     */
    public ISWbemObjectSet subclassesOf(BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                13,
                (byte) 2,
                new Parameter[]{
                        (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * As with get(Variant[]), the leading name is inside the array. Element 0 is the superclass, 1
     * the flags and 2 the named-value set. For example, {superclass} makes only the last two
     * unspecified.
     */
    public ISWbemObjectSet subclassesOf(Variant[] optParams) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                13,
                (byte) 2,
                new Parameter[]{
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * The superclass position is unspecified as well, so every input position is unspecified and
     * only the out slot carries meaning.
     */
    public ISWbemObjectSet subclassesOf() throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                13,
                (byte) 2,
                new Parameter[]{
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Five entries in the usual async order: sink, superclass, flags, named-value set, context,
     * with null objects sent as PTR_NULL.
     */
    public void subclassesOfAsync(IDispatch objWbemSink, BStr strSuperclass, Int32 iFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(
                14,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strSuperclass == null) ? PTR_NULL : new Const(strSuperclass),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Only the sink is fixed; array elements 0 to 3 stand for superclass, flags, named-value set
     * and context. For example, a length-2 array {superclass, flags} leaves set and context
     * unspecified.
     */
    public void subclassesOfAsync(IDispatch objWbemSink, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                14,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * The sink is followed by four unspecified positions, the superclass among them.
     */
    public void subclassesOfAsync(IDispatch objWbemSink) throws ComException {
        invokeStandardVirtualMethod(
                14,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Five entries: query text, query language, flags, named-value set, and the set wrapper. Both
     * strings are optional on the Java side, since each null becomes PTR_NULL independently.
     */
    public ISWbemObjectSet execQuery(BStr strQuery, BStr strQueryLanguage, Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                15,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * After the query, array elements 0 to 2 fill language, flags and named-value set. For
     * example, {language} alone leaves flags and set unspecified. Elements past index 2 are
     * ignored.
     */
    public ISWbemObjectSet execQuery(BStr strQuery, Variant[] optParams) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                15,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * The query text is the only supplied input; language, flags and set go out as unspecified.
     */
    public ISWbemObjectSet execQuery(BStr strQuery) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                15,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Six entries: sink, query, language, flags, named-value set, context. The flags argument is
     * named lFlags here but fills the same fourth position that iFlags fills in the other async
     * query forms.
     */
    public void execQueryAsync(IDispatch objWbemSink, BStr strQuery, BStr strQueryLanguage, Int32 lFlags, IDispatch objWbemNamedValueSet, IDispatch objWbemAsyncContext) throws ComException {
        invokeStandardVirtualMethod(
                16,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                        lFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Sink and query are fixed. Array elements 0 to 3 map to language, flags, named-value set and
     * context. For example, {language, flags} leaves the last two unspecified.
     */
    public void execQueryAsync(IDispatch objWbemSink, BStr strQuery, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                16,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink and query, then four unspecified positions.
     */
    public void execQueryAsync(IDispatch objWbemSink, BStr strQuery) throws ComException {
        invokeStandardVirtualMethod(
                16,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Twelve entries, strictly positional. Each of the seven BStr arguments becomes PTR_NULL when
     * null. The two VariantBool values and iFlags are inserted exactly as given, so a null there
     * is not converted. Swapping two same-typed strings at the call site compiles but sends them
     * to the wrong positions.
     */
    public ISWbemObjectSet associatorsOf(
            BStr strObjectPath,
            BStr strAssocClass,
            BStr strResultClass,
            BStr strResultRole,
            BStr strRole,
            VariantBool bClassesOnly,
            VariantBool bSchemaOnly,
            BStr strRequiredAssocQualifier,
            BStr strRequiredQualifier,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet
    )
            throws
            ComException {
        // The set wrapper fills the twelfth and last entry and is returned once the call completes
        // without a ComException.
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                17,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                        (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                        (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                        (strRole == null) ? PTR_NULL : new Const(strRole),
                        bClassesOnly,
                        bSchemaOnly,
                        (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                        (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Ten array positions follow the path. Index 0 is the association class, 1 the result class, 2
     * the result role, 3 the role, 4 classes-only, 5 schema-only, 6 the required association
     * qualifier, 7 the required qualifier, 8 the flags and 9 the named-value set. For example, to
     * set only schema-only a caller supplies a length-6 array with indices 0 to 4 as
     * Variant.createUnspecifiedParameter() and index 5 holding the value.
     */
    public ISWbemObjectSet associatorsOf(BStr strObjectPath, Variant[] optParams) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                17,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 4)) ? optParams[4] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 5)) ? optParams[5] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 6)) ? optParams[6] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 7)) ? optParams[7] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 8)) ? optParams[8] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 9)) ? optParams[9] : Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * The path is followed by ten unspecified positions, so every filter is left to the native
     * default.
     */
    public ISWbemObjectSet associatorsOf(BStr strObjectPath) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                17,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Thirteen entries: sink, then the same eleven inputs as the typed associatorsOf, then
     * context. BStr and IDispatch arguments become PTR_NULL when null, while the VariantBool
     * values and iFlags pass through unchanged.
     */
    public void associatorsOfAsync(
            IDispatch objWbemSink,
            BStr strObjectPath,
            BStr strAssocClass,
            BStr strResultClass,
            BStr strResultRole,
            BStr strRole,
            VariantBool bClassesOnly,
            VariantBool bSchemaOnly,
            BStr strRequiredAssocQualifier,
            BStr strRequiredQualifier,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext
    )
            throws
            ComException {
        invokeStandardVirtualMethod(
                18,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strAssocClass == null) ? PTR_NULL : new Const(strAssocClass),
                        (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                        (strResultRole == null) ? PTR_NULL : new Const(strResultRole),
                        (strRole == null) ? PTR_NULL : new Const(strRole),
                        bClassesOnly,
                        bSchemaOnly,
                        (strRequiredAssocQualifier == null) ? PTR_NULL : new Const(strRequiredAssocQualifier),
                        (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * After sink and path, array indices 0 to 9 match the Variant form of associatorsOf, and index
     * 10 is the context. For example, an array of length 11 fills every position, while any
     * shorter array leaves the tail unspecified.
     */
    public void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                18,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 4)) ? optParams[4] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 5)) ? optParams[5] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 6)) ? optParams[6] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 7)) ? optParams[7] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 8)) ? optParams[8] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 9)) ? optParams[9] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 10)) ? optParams[10] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink and path, then eleven unspecified positions.
     */
    public void associatorsOfAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException {
        invokeStandardVirtualMethod(
                18,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Nine entries: path, result class, role, classes-only, schema-only, required qualifier,
     * flags, named-value set, then the set wrapper. String and object arguments become PTR_NULL
     * when null, while booleans and flags are sent as given.
     */
    public ISWbemObjectSet referencesTo(
            BStr strObjectPath,
            BStr strResultClass,
            BStr strRole,
            VariantBool bClassesOnly,
            VariantBool bSchemaOnly,
            BStr strRequiredQualifier,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet
    )
            throws
            ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                19,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                        (strRole == null) ? PTR_NULL : new Const(strRole),
                        bClassesOnly,
                        bSchemaOnly,
                        (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Seven array positions follow the path. Index 0 is the result class, 1 the role, 2
     * classes-only, 3 schema-only, 4 the required qualifier, 5 the flags and 6 the named-value
     * set. For example, {resultClass, role} leaves indices 2 to 6 unspecified.
     */
    public ISWbemObjectSet referencesTo(BStr strObjectPath, Variant[] optParams) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                19,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 4)) ? optParams[4] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 5)) ? optParams[5] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 6)) ? optParams[6] : Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Only the path is supplied; the seven following positions are unspecified, and the out slot
     * stays last.
     */
    public ISWbemObjectSet referencesTo(BStr strObjectPath) throws ComException {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(
                19,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemObjectSet == null) ? PTR_NULL : new Pointer(objWbemObjectSet)
                }
        );
        return objWbemObjectSet;
    }

    /**
     * Ten entries: sink, the same eight inputs as the typed referencesTo, then context. Nothing is
     * returned, so results can only come back by way of the sink.
     */
    public void referencesToAsync(
            IDispatch objWbemSink,
            BStr strObjectPath,
            BStr strResultClass,
            BStr strRole,
            VariantBool bClassesOnly,
            VariantBool bSchemaOnly,
            BStr strRequiredQualifier,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext
    )
            throws
            ComException {
        invokeStandardVirtualMethod(
                20,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strResultClass == null) ? PTR_NULL : new Const(strResultClass),
                        (strRole == null) ? PTR_NULL : new Const(strRole),
                        bClassesOnly,
                        bSchemaOnly,
                        (strRequiredQualifier == null) ? PTR_NULL : new Const(strRequiredQualifier),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Sink and path are fixed. Array indices 0 to 6 match the Variant form of referencesTo, and
     * index 7 is the context. For example, a length-8 array fills everything.
     */
    public void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                20,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 4)) ? optParams[4] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 5)) ? optParams[5] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 6)) ? optParams[6] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 7)) ? optParams[7] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink and path, followed by eight unspecified positions.
     */
    public void referencesToAsync(IDispatch objWbemSink, BStr strObjectPath) throws ComException {
        invokeStandardVirtualMethod(
                20,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Same input layout as the typed execQuery (query, language, flags, named-value set), but the
     * out slot holds an ISWbemEventSourceImpl. That event-source wrapper is what comes back.
     */
    public ISWbemEventSource execNotificationQuery(
            BStr strQuery,
            BStr strQueryLanguage,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet
    )
            throws
            ComException {
        ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
        invokeStandardVirtualMethod(
                21,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemEventSource == null) ? PTR_NULL : new Pointer(objWbemEventSource)
                }
        );
        return objWbemEventSource;
    }

    /**
     * After the query, array elements 0 to 2 are language, flags and named-value set. For example,
     * a null array sends all three unspecified.
     */
    public ISWbemEventSource execNotificationQuery(BStr strQuery, Variant[] optParams) throws ComException {
        ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
        invokeStandardVirtualMethod(
                21,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        (objWbemEventSource == null) ? PTR_NULL : new Pointer(objWbemEventSource)
                }
        );
        return objWbemEventSource;
    }

    /**
     * The query text alone, with three unspecified positions before the event-source out slot.
     */
    public ISWbemEventSource execNotificationQuery(BStr strQuery) throws ComException {
        ISWbemEventSourceImpl objWbemEventSource = new ISWbemEventSourceImpl();
        invokeStandardVirtualMethod(
                21,
                (byte) 2,
                new Parameter[]{
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemEventSource == null) ? PTR_NULL : new Pointer(objWbemEventSource)
                }
        );
        return objWbemEventSource;
    }

    /**
     * Six entries: sink, query, language, flags, named-value set, context. Null objects become
     * PTR_NULL, and iFlags goes in as given.
     */
    public void execNotificationQueryAsync(
            IDispatch objWbemSink,
            BStr strQuery,
            BStr strQueryLanguage,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext
    )
            throws
            ComException {
        invokeStandardVirtualMethod(
                22,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        (strQueryLanguage == null) ? PTR_NULL : new Const(strQueryLanguage),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Sink and query are fixed; array elements 0 to 3 map to language, flags, named-value set and
     * context.
     */
    public void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                22,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink and query, then four unspecified positions.
     */
    public void execNotificationQueryAsync(IDispatch objWbemSink, BStr strQuery) throws ComException {
        invokeStandardVirtualMethod(
                22,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strQuery == null) ? PTR_NULL : new Const(strQuery),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Six entries: object path, method name, input-parameter object, flags, named-value set, then
     * an ISWbemObjectImpl out slot. A null input object is sent as PTR_NULL. The returned wrapper
     * holds whatever the native call wrote for the method's output.
     */
    public ISWbemObject execMethod(
            BStr strObjectPath,
            BStr strMethodName,
            IDispatch objWbemInParameters,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet
    )
            throws
            ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(
                23,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter) objWbemInParameters),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters)
                }
        );
        return objWbemOutParameters;
    }

    /**
     * After path and method name, array elements 0 to 2 fill the input-parameter object, flags and
     * named-value set. For example, {inParams} leaves flags and set unspecified.
     */
    public ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName, Variant[] optParams) throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(
                23,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters)
                }
        );
        return objWbemOutParameters;
    }

    /**
     * Only path and method name are given, so the input-parameter object itself is unspecified.
     */
    public ISWbemObject execMethod(BStr strObjectPath, BStr strMethodName) throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(
                23,
                (byte) 2,
                new Parameter[]{
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        (objWbemOutParameters == null) ? PTR_NULL : new Pointer(objWbemOutParameters)
                }
        );
        return objWbemOutParameters;
    }

    /**
     * Seven entries: sink, path, method name, input-parameter object, flags, named-value set,
     * context. There is no out slot, so the output never passes through this method.
     */
    public void execMethodAsync(
            IDispatch objWbemSink,
            BStr strObjectPath,
            BStr strMethodName,
            IDispatch objWbemInParameters,
            Int32 iFlags,
            IDispatch objWbemNamedValueSet,
            IDispatch objWbemAsyncContext
    )
            throws
            ComException {
        invokeStandardVirtualMethod(
                24,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        (objWbemInParameters == null) ? PTR_NULL : new Const((Parameter) objWbemInParameters),
                        iFlags,
                        (objWbemNamedValueSet == null) ? PTR_NULL : new Const((Parameter) objWbemNamedValueSet),
                        (objWbemAsyncContext == null) ? PTR_NULL : new Const((Parameter) objWbemAsyncContext)
                }
        );
    }

    /**
     * Sink, path and method name are fixed. Array elements 0 to 3 are the input-parameter object,
     * flags, named-value set and context. For example, a length-2 array leaves the set and context
     * unspecified.
     */
    public void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName, Variant[] optParams) throws ComException {
        invokeStandardVirtualMethod(
                24,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        ((optParams != null) && (optParams.length > 0)) ? optParams[0] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 1)) ? optParams[1] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 2)) ? optParams[2] : Variant.createUnspecifiedParameter(),
                        ((optParams != null) && (optParams.length > 3)) ? optParams[3] : Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * Sink, path and method name, then four unspecified positions.
     */
    public void execMethodAsync(IDispatch objWbemSink, BStr strObjectPath, BStr strMethodName) throws ComException {
        invokeStandardVirtualMethod(
                24,
                (byte) 2,
                new Parameter[]{
                        (objWbemSink == null) ? PTR_NULL : new Const((Parameter) objWbemSink),
                        (strObjectPath == null) ? PTR_NULL : new Const(strObjectPath),
                        (strMethodName == null) ? PTR_NULL : new Const(strMethodName),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter(),
                        Variant.createUnspecifiedParameter()
                }
        );
    }

    /**
     * This is the only operation with a single form. Its argument list holds just the out slot, so
     * the native call has nothing to do but fill the ISWbemSecurityImpl that is returned.
     */
    public ISWbemSecurity getSecurity_() throws ComException {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(
                25,
                (byte) 2,
                new Parameter[]{
                        (objWbemSecurity == null) ? PTR_NULL : new Pointer(objWbemSecurity)
                }
        );
        return objWbemSecurity;
    }

    /**
     * Returns the shared static _iid, so every instance and every call yields the same object.
     */
    public IID getIID() {
        return _iid;
    }

    /**
     * Passes this instance to one of the wrapping constructors instead of creating a new object
     * from a CLSID. The clone therefore refers to whatever this wrapper refers to.
     */
    @Override
    public Object clone() {
        return new ISWbemServicesImpl(this);
    }
}
