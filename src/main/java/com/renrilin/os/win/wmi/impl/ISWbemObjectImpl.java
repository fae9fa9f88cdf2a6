/*
 * Wraps a COM ISWbemObject interface pointer from the WMI scripting API so that Java code can call
 * its operations through the jniwrapper library. Each operation method builds a Parameter array in
 * the native argument order and passes it to invokeStandardVirtualMethod with a fixed slot number
 * from 7 to 31. Slots 0 to 6 belong to the inherited IUnknown and IDispatch methods. Methods that
 * yield a value first create an empty wrapper, such as an object path, an object set, a BStr or a
 * Variant. They pass that wrapper by Pointer so the native call can fill it, then return it.
 * Fourteen operations come in three overloads: typed arguments, a Variant array of optional
 * arguments, and a form that sends every optional argument unspecified.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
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

// Each method calls the given vtable slot; omitted optional arguments are passed as unspecified variants
// and results are returned through out-pointers.
public class ISWbemObjectImpl

    extends IDispatchImpl
    implements ISWbemObject
{

    /**
     * Creates a wrapper with no interface bound yet. This file uses it as the empty target that a
     * native call fills through a Pointer, as in clone_, execMethod_ and spawnInstance_.
     */
    public ISWbemObjectImpl()
    {
    }

    /**
     * Used by clone() to build a second wrapper from an existing implementation object. Because it
     * is protected, only subclasses and classes in this package can call it.
     */
    protected ISWbemObjectImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }

    /**
     * Binds this wrapper to an interface that was already obtained elsewhere. The superclass
     * constructor does the binding and can throw ComException.
     */
    public ISWbemObjectImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    /**
     * Creates a new COM object of the given class in the given execution context and binds this
     * wrapper to it.
     */
    public ISWbemObjectImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    /**
     * Same as the two-argument form, but also passes pUnkOuter through to the creation call; that
     * argument is the standard COM slot for an aggregating outer object.
     */
    public ISWbemObjectImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }


    /**
     * Slot 7 is the first one after the three IUnknown and four IDispatch slots. It sends the
     * flags and the named-value set, followed by an out-pointer that receives the resulting object
     * path.
     */
    public ISWbemObjectPath put_(
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        // The path wrapper starts unbound. It refers to a native object only after the call writes
        // the interface pointer through the Pointer built on the next line.
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // A null named-value set is sent as PTR_NULL, a null native pointer, instead of being
        // wrapped in Const. iFlags is placed in the array as given.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemObjectPath == null?PTR_NULL:new Pointer(objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * optParams[0] fills the flags position and optParams[1] the named-value position. An array of
     * length 1 sends optParams[0] plus one unspecified variant, and elements from index 2 on are
     * ignored.
     */
    public ISWbemObjectPath put_(
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        // Each position is checked on its own against the array length, so a null or empty array
        // produces the same call as put_() with no arguments.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), objWbemObjectPath == null?PTR_NULL:new Pointer(objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Sends two unspecified variants, so both optional positions are left out of the native call.
     */
    public ISWbemObjectPath put_()
        throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemObjectPath == null?PTR_NULL:new Pointer(objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Slot 8 takes the sink first and has no out-parameter, so nothing is read back here. Flags,
     * named values and async context follow in that order.
     */
    public void putAsync_(
        IDispatch objWbemSink,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        // Unlike put_, the argument list ends with the async context instead of an out-pointer,
        // which gives four parameters in total.
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * optParams fills the three positions after the sink: index 0 is flags, 1 is named values and
     * 2 is async context. With an array of length 2, the context position is sent unspecified.
     */
    public void putAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        // The sink is never taken from optParams. A null sink becomes PTR_NULL, while missing
        // optional positions become unspecified variants, so absence is encoded in two different
        // ways.
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter()});
    }

    /**
     * Sink-only form, with all three trailing positions sent unspecified.
     */
    public void putAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 9 takes only flags and the named-value set and has no out-parameter. Completion is seen
     * only as the absence of a ComException.
     */
    public void delete_(
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet)});
    }

    /**
     * Maps optParams[0] and optParams[1] to the two inputs; any further elements are ignored.
     */
    public void delete_(
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter()});
    }

    /**
     * Sends both inputs unspecified, which is the same call as delete_ with a null or empty
     * optParams.
     */
    public void delete_()
        throws ComException
    {
        invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 10 uses the same layout as putAsync_: sink, flags, named values, async context.
     */
    public void deleteAsync_(
        IDispatch objWbemSink,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * With an array of three or more elements, indices 0 to 2 fill flags, named values and
     * context. Shorter arrays leave the remaining positions unspecified.
     */
    public void deleteAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter()});
    }

    public void deleteAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 11 writes the result set through the out-pointer placed last, after the flags and the
     * named-value set.
     */
    public ISWbemObjectSet instances_(
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * optParams supplies the flags and named-value positions. This method always appends the
     * out-pointer itself, so the array holds inputs only.
     */
    public ISWbemObjectSet instances_(
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Same call as instances_ with an empty optParams.
     */
    public ISWbemObjectSet instances_()
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 12 is the asynchronous counterpart of slot 11. Its argument order matches putAsync_,
     * with the sink first and the context last.
     */
    public void instancesAsync_(
        IDispatch objWbemSink,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * Three optional positions follow the sink, filled from optParams indices 0 to 2.
     */
    public void instancesAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter()});
    }

    public void instancesAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 13 uses the same three-parameter layout as instances_, with the result set written
     * through the final out-pointer.
     */
    public ISWbemObjectSet subclasses_(
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Two optional positions come from optParams, followed by the out-pointer appended here.
     */
    public ISWbemObjectSet subclasses_(
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    public ISWbemObjectSet subclasses_()
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 14 is the asynchronous counterpart of slot 13, with the same sink-first, context-last
     * layout.
     */
    public void subclassesAsync_(
        IDispatch objWbemSink,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    public void subclassesAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter()});
    }

    public void subclassesAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(14, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 15 takes ten inputs in the order of the Java parameters, followed by the result-set
     * out-pointer, for eleven parameters in all.
     */
    public ISWbemObjectSet associators_(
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
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Each null BStr becomes PTR_NULL rather than a string wrapper. The two VariantBool values
        // and iFlags go into the array directly, with no null check.
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[]{strAssocClass == null?PTR_NULL:new Const(strAssocClass), strResultClass == null?PTR_NULL:new Const(strResultClass), strResultRole == null?PTR_NULL:new Const(strResultRole), strRole == null?PTR_NULL:new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null?PTR_NULL:new Const(strRequiredAssocQualifier), strRequiredQualifier == null?PTR_NULL:new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Indices 0 to 9 map to the ten inputs of the typed overload in the same order, so
     * optParams[4] is bClassesOnly and optParams[8] is iFlags. With a three-element array, only
     * the assoc class, result class and result role are sent, and the other seven positions are
     * unspecified.
     */
    public ISWbemObjectSet associators_(
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        // Positions map strictly by index. A later argument can therefore be set only by also
        // filling every earlier index, for example with an unspecified variant.
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 3?(Parameter)optParams[3]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 4?(Parameter)optParams[4]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 5?(Parameter)optParams[5]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 6?(Parameter)optParams[6]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 7?(Parameter)optParams[7]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 8?(Parameter)optParams[8]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 9?(Parameter)optParams[9]:Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Sends all ten inputs unspecified, followed by the out-pointer.
     */
    public ISWbemObjectSet associators_()
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(15, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 16 sends the sink first, then the same ten inputs as associators_, then the async
     * context, for twelve parameters in all.
     */
    public void associatorsAsync_(
        IDispatch objWbemSink,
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
        throws ComException
    {
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), strAssocClass == null?PTR_NULL:new Const(strAssocClass), strResultClass == null?PTR_NULL:new Const(strResultClass), strResultRole == null?PTR_NULL:new Const(strResultRole), strRole == null?PTR_NULL:new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredAssocQualifier == null?PTR_NULL:new Const(strRequiredAssocQualifier), strRequiredQualifier == null?PTR_NULL:new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * optParams indices 0 to 9 cover the ten inputs and index 10 is the async context. Elements
     * from index 11 on are ignored.
     */
    public void associatorsAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 3?(Parameter)optParams[3]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 4?(Parameter)optParams[4]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 5?(Parameter)optParams[5]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 6?(Parameter)optParams[6]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 7?(Parameter)optParams[7]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 8?(Parameter)optParams[8]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 9?(Parameter)optParams[9]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 10?(Parameter)optParams[10]:Variant.createUnspecifiedParameter()});
    }

    /**
     * Sends the sink followed by eleven unspecified variants.
     */
    public void associatorsAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(16, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 17 takes seven inputs, each of which also appears among the associators_ arguments,
     * followed by the result-set out-pointer.
     */
    public ISWbemObjectSet references_(
        BStr strResultClass,
        BStr strRole,
        VariantBool bClassesOnly,
        VariantBool bSchemaOnly,
        BStr strRequiredQualifier,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte)2, new Parameter[]{strResultClass == null?PTR_NULL:new Const(strResultClass), strRole == null?PTR_NULL:new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null?PTR_NULL:new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Indices 0 to 6 map in parameter order, so optParams[2] is bClassesOnly and optParams[5] is
     * iFlags.
     */
    public ISWbemObjectSet references_(
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte)2, new Parameter[]{optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 3?(Parameter)optParams[3]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 4?(Parameter)optParams[4]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 5?(Parameter)optParams[5]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 6?(Parameter)optParams[6]:Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Sends seven unspecified inputs, then the out-pointer.
     */
    public ISWbemObjectSet references_()
        throws ComException
    {
        ISWbemObjectSetImpl objWbemObjectSet = new ISWbemObjectSetImpl();
        invokeStandardVirtualMethod(17, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemObjectSet == null?PTR_NULL:new Pointer(objWbemObjectSet)});
        return objWbemObjectSet;
    }

    /**
     * Slot 18 sends the sink, then the seven inputs of references_, then the async context, for
     * nine parameters.
     */
    public void referencesAsync_(
        IDispatch objWbemSink,
        BStr strResultClass,
        BStr strRole,
        VariantBool bClassesOnly,
        VariantBool bSchemaOnly,
        BStr strRequiredQualifier,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        invokeStandardVirtualMethod(18, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), strResultClass == null?PTR_NULL:new Const(strResultClass), strRole == null?PTR_NULL:new Const(strRole), bClassesOnly, bSchemaOnly, strRequiredQualifier == null?PTR_NULL:new Const(strRequiredQualifier), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * optParams indices 0 to 7 fill the eight positions after the sink, with index 7 being the
     * async context.
     */
    public void referencesAsync_(
        IDispatch objWbemSink,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(18, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 3?(Parameter)optParams[3]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 4?(Parameter)optParams[4]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 5?(Parameter)optParams[5]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 6?(Parameter)optParams[6]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 7?(Parameter)optParams[7]:Variant.createUnspecifiedParameter()});
    }

    /**
     * Sends the sink followed by eight unspecified variants.
     */
    public void referencesAsync_(
        IDispatch objWbemSink
    )
        throws ComException
    {
        invokeStandardVirtualMethod(18, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 19 takes the method name, an input-parameter object, flags and named values. The
     * output-parameter object is written into a new ISWbemObjectImpl, so the result has the same
     * wrapper type as this class.
     */
    public ISWbemObject execMethod_(
        BStr strMethodName,
        IDispatch objWbemInParameters,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet
    )
        throws ComException
    {
        // The out object is a fresh unbound wrapper from the no-argument constructor. It becomes
        // bound only once the native call writes through the Pointer.
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte)2, new Parameter[]{strMethodName == null?PTR_NULL:new Const(strMethodName), objWbemInParameters == null?PTR_NULL:new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemOutParameters == null?PTR_NULL:new Pointer(objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * The method name stays a required typed argument. optParams covers only the three positions
     * after it: index 0 is input parameters, 1 is flags and 2 is named values.
     */
    public ISWbemObject execMethod_(
        BStr strMethodName,
        Variant[] optParams
    )
        throws ComException
    {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte)2, new Parameter[]{strMethodName == null?PTR_NULL:new Const(strMethodName), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), objWbemOutParameters == null?PTR_NULL:new Pointer(objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * Sends only the name; input parameters, flags and named values all go unspecified.
     */
    public ISWbemObject execMethod_(
        BStr strMethodName
    )
        throws ComException
    {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(19, (byte)2, new Parameter[]{strMethodName == null?PTR_NULL:new Const(strMethodName), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), objWbemOutParameters == null?PTR_NULL:new Pointer(objWbemOutParameters)});
        return objWbemOutParameters;
    }

    /**
     * Slot 20 places the sink and then the method name before a four-position tail of input
     * parameters, flags, named values and async context.
     */
    public void execMethodAsync_(
        IDispatch objWbemSink,
        BStr strMethodName,
        IDispatch objWbemInParameters,
        Int32 iFlags,
        IDispatch objWbemNamedValueSet,
        IDispatch objWbemAsyncContext
    )
        throws ComException
    {
        invokeStandardVirtualMethod(20, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), strMethodName == null?PTR_NULL:new Const(strMethodName), objWbemInParameters == null?PTR_NULL:new Const((Parameter)objWbemInParameters), iFlags, objWbemNamedValueSet == null?PTR_NULL:new Const((Parameter)objWbemNamedValueSet), objWbemAsyncContext == null?PTR_NULL:new Const((Parameter)objWbemAsyncContext)});
    }

    /**
     * optParams indices 0 to 3 map to input parameters, flags, named values and async context.
     */
    public void execMethodAsync_(
        IDispatch objWbemSink,
        BStr strMethodName,
        Variant[] optParams
    )
        throws ComException
    {
        invokeStandardVirtualMethod(20, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), strMethodName == null?PTR_NULL:new Const(strMethodName), optParams != null && optParams.length > 0?(Parameter)optParams[0]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 1?(Parameter)optParams[1]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 2?(Parameter)optParams[2]:Variant.createUnspecifiedParameter(), optParams != null && optParams.length > 3?(Parameter)optParams[3]:Variant.createUnspecifiedParameter()});
    }

    /**
     * Sends the sink and the name, followed by four unspecified variants.
     */
    public void execMethodAsync_(
        IDispatch objWbemSink,
        BStr strMethodName
    )
        throws ComException
    {
        invokeStandardVirtualMethod(20, (byte)2, new Parameter[]{objWbemSink == null?PTR_NULL:new Const((Parameter)objWbemSink), strMethodName == null?PTR_NULL:new Const(strMethodName), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter(), Variant.createUnspecifiedParameter()});
    }

    /**
     * Slot 21 asks the native object for a copy and returns it in a new wrapper. By contrast,
     * clone() at the end of the class makes no native call.
     */
    public ISWbemObject clone_()
        throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(21, (byte)2, new Parameter[]{objWbemObject == null?PTR_NULL:new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 22 writes the text into a new BStr through the out-pointer, with iFlags as the only
     * input.
     */
    public BStr getObjectText_(
        Int32 iFlags
    )
        throws ComException
    {
        BStr strObjectText = new BStr();
        invokeStandardVirtualMethod(22, (byte)2, new Parameter[]{iFlags, strObjectText == null?PTR_NULL:new Pointer(strObjectText)});
        return strObjectText;
    }

    /**
     * Sends an unspecified variant in place of iFlags.
     */
    public BStr getObjectText_()
        throws ComException
    {
        BStr strObjectText = new BStr();
        invokeStandardVirtualMethod(22, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), strObjectText == null?PTR_NULL:new Pointer(strObjectText)});
        return strObjectText;
    }

    /**
     * Slot 23 returns the derived class object through the out-pointer into a fresh
     * ISWbemObjectImpl.
     */
    public ISWbemObject spawnDerivedClass_(
        Int32 iFlags
    )
        throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(23, (byte)2, new Parameter[]{iFlags, objWbemObject == null?PTR_NULL:new Pointer(objWbemObject)});
        return objWbemObject;
    }

    public ISWbemObject spawnDerivedClass_()
        throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(23, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), objWbemObject == null?PTR_NULL:new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 24 has the same layout as slot 23: one flags input and an object out-pointer.
     */
    public ISWbemObject spawnInstance_(
        Int32 iFlags
    )
        throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(24, (byte)2, new Parameter[]{iFlags, objWbemObject == null?PTR_NULL:new Pointer(objWbemObject)});
        return objWbemObject;
    }

    public ISWbemObject spawnInstance_()
        throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();
        invokeStandardVirtualMethod(24, (byte)2, new Parameter[]{Variant.createUnspecifiedParameter(), objWbemObject == null?PTR_NULL:new Pointer(objWbemObject)});
        return objWbemObject;
    }

    /**
     * Slot 25 passes the other object, the flags and a VariantBool out-pointer. The returned
     * VariantBool holds the native answer rather than a Java-side comparison.
     */
    public VariantBool compareTo_(
        IDispatch objWbemObject,
        Int32 iFlags
    )
        throws ComException
    {
        VariantBool bResult = new VariantBool();
        invokeStandardVirtualMethod(25, (byte)2, new Parameter[]{objWbemObject == null?PTR_NULL:new Const((Parameter)objWbemObject), iFlags, bResult == null?PTR_NULL:new Pointer(bResult)});
        return bResult;
    }

    /**
     * Sends the flags position unspecified.
     */
    public VariantBool compareTo_(
        IDispatch objWbemObject
    )
        throws ComException
    {
        VariantBool bResult = new VariantBool();
        invokeStandardVirtualMethod(25, (byte)2, new Parameter[]{objWbemObject == null?PTR_NULL:new Const((Parameter)objWbemObject), Variant.createUnspecifiedParameter(), bResult == null?PTR_NULL:new Pointer(bResult)});
        return bResult;
    }

    /**
     * Slots 26 to 31 take no inputs; each passes only an out-pointer to a new wrapper of the
     * returned type.
     */
    public ISWbemQualifierSet getQualifiers_()
        throws ComException
    {
        ISWbemQualifierSetImpl objWbemQualifierSet = new ISWbemQualifierSetImpl();
        invokeStandardVirtualMethod(26, (byte)2, new Parameter[]{objWbemQualifierSet == null?PTR_NULL:new Pointer(objWbemQualifierSet)});
        return objWbemQualifierSet;
    }

    /**
     * Slot 27 returns the property set in a new ISWbemPropertySetImpl.
     */
    public ISWbemPropertySet getProperties_()
        throws ComException
    {
        ISWbemPropertySetImpl objWbemPropertySet = new ISWbemPropertySetImpl();
        invokeStandardVirtualMethod(27, (byte)2, new Parameter[]{objWbemPropertySet == null?PTR_NULL:new Pointer(objWbemPropertySet)});
        return objWbemPropertySet;
    }

    /**
     * Slot 28 returns the method set in a new ISWbemMethodSetImpl.
     */
    public ISWbemMethodSet getMethods_()
        throws ComException
    {
        ISWbemMethodSetImpl objWbemMethodSet = new ISWbemMethodSetImpl();
        invokeStandardVirtualMethod(28, (byte)2, new Parameter[]{objWbemMethodSet == null?PTR_NULL:new Pointer(objWbemMethodSet)});
        return objWbemMethodSet;
    }

    /**
     * Slot 29 returns a raw Variant rather than a typed wrapper, so callers read its contents
     * themselves.
     */
    public Variant getDerivation_()
        throws ComException
    {
        Variant strClassNameArray = new Variant();
        invokeStandardVirtualMethod(29, (byte)2, new Parameter[]{strClassNameArray == null?PTR_NULL:new Pointer(strClassNameArray)});
        return strClassNameArray;
    }

    /**
     * Slot 30 returns the path as an ISWbemObjectPathImpl, the same wrapper type that put_ gets
     * from slot 7.
     */
    public ISWbemObjectPath getPath_()
        throws ComException
    {
        ISWbemObjectPathImpl objWbemObjectPath = new ISWbemObjectPathImpl();
        invokeStandardVirtualMethod(30, (byte)2, new Parameter[]{objWbemObjectPath == null?PTR_NULL:new Pointer(objWbemObjectPath)});
        return objWbemObjectPath;
    }

    /**
     * Slot 31 is the highest slot this class calls.
     */
    public ISWbemSecurity getSecurity_()
        throws ComException
    {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        invokeStandardVirtualMethod(31, (byte)2, new Parameter[]{objWbemSecurity == null?PTR_NULL:new Pointer(objWbemSecurity)});
        return objWbemSecurity;
    }

    /**
     * Returns the static _iid, which is parsed once when the class loads and shared by all
     * instances.
     */
    public IID getIID()
    {
        return _iid;
    }

    /**
     * Public text form of the interface identifier. _iid is parsed from the same literal, so any
     * change must be made in both places.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415A-CB41-11D1-8B02-00600806D9B6}";
    /**
     * Because it is static final, it is created once at class initialisation and every getIID call
     * returns the same IID object.
     */
    private static final IID _iid = IID.create("{76A6415A-CB41-11D1-8B02-00600806D9B6}");

    /**
     * Builds another wrapper through the protected IUnknownImpl constructor. Unlike clone_, it
     * sends nothing to the native object.
     */
    public Object clone()
    {
        return new ISWbemObjectImpl(this);
    }

}
