package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Java wrapper over ISWbemNamedValueSet. The slots run 7 enumerator, 8 item, 9 count, 10 add, 11
 * remove, 12 clone and 13 delete-all. The two-argument and one-argument overloads of item, add and
 * remove share a slot and differ only in whether flags are supplied.
 */
public class ISWbemNamedValueSetImpl extends IDispatchImpl implements ISWbemNamedValueSet {
    // Constants
    /**
     * UUID:        CF2376EA-CE8C-11D1-8B05-00600806D9B6
     * Description: An object, used to hold custom dynamic properties for an
     *              ISWbemServices object.
     */
    public static final String INTERFACE_IDENTIFIER = "{CF2376EA-CE8C-11D1-8B05-00600806D9B6}";
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Constructs a new WMI Scripting ISWbemNamedValueSet object
     */
    public ISWbemNamedValueSetImpl() {
    }

    /**
     * This constructor produces another interface from IUnknownImpl implementation
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of another interface is not supported
     *          by the current implemented COM class.
     */
    protected ISWbemNamedValueSetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Creates interface to the Com object from iunknown interface
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemNamedValueSet interface is not supported
     *          by the current Com class
     */
    public ISWbemNamedValueSetImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates instance of Com class specified by CLSID and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemNamedValueSet interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemNamedValueSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
        super(clsid, dwClsContext);
    }

    /**
     * Creates instance of Com class specified by CLSID inside the aggregating component
     * and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param pUnkOuter    a pointer to the aggregating component object
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemNamedValueSet interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemNamedValueSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Returns an enumerator used to enumerate through the ISWbemNamedValue
     * objects in the SWbemNamedValueSet object.
     *
     * @return the enumerator interface
     */
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        // The result is typed only as IUnknown and has to be queried for the enumeration interface
        // before use.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
                (pUnk == null ? PTR_NULL : new Pointer(pUnk)),
        }
        );
        return pUnk;
    }

    /**
     * Returns a named value object
     *
     * @return ISWbemNamedValue pointer that receives the returned ISWbemNamedValue
     *         object.
     */
    public ISWbemNamedValue item(BStr strName, Int32 iFlags) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // A null name is sent as a null pointer and iFlags is passed unchanged. The named value
        // object is written into the trailing pointer.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                iFlags,
                (objWbemNamedValue == null ? PTR_NULL : new Pointer(objWbemNamedValue)),
        }
        );
        return objWbemNamedValue;
    }

    /**
     * Returns a named value object
     *
     * @return ISWbemNamedValue pointer that receives the returned ISWbemNamedValue
     *         object.
     */
    public ISWbemNamedValue item(BStr strName) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // The flags argument is sent as a zero Int32.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                new Int32(0),
                (objWbemNamedValue == null ? PTR_NULL : new Pointer(objWbemNamedValue)),
        }
        );
        return objWbemNamedValue;
    }

    /**
     * Returns the number of items in an SWbemNamedValueSet collection
     *
     * @return Int32 pointer that receives the number of items in the
     *         SWbemNamedValueSet collection.
     */
    public Int32 getCount() throws ComException {
        Int32 iCount = new Int32();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
                (iCount == null ? PTR_NULL : new Pointer(iCount)),
        }
        );
        return iCount;
    }

    /**
     * Adds a new named value to an SWbemNamedValueSet collection
     *
     * @return ISWbemNamedValue pointer that receives the returned ISWbemNamedValue
     *         object.
     */
    public ISWbemNamedValue add(BStr strName, Variant varValue, Int32 iFlags) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // The order is name, value, flags, then out pointer, and it must match the native
        // signature. The value travels as a const pointer because it is input only. A null value
        // is sent as a null pointer.
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                (varValue == null ? PTR_NULL : new Pointer.Const(varValue)),
                iFlags,
                (objWbemNamedValue == null ? PTR_NULL : new Pointer(objWbemNamedValue)),
        }
        );
        return objWbemNamedValue;
    }

    /**
     * Adds a new named value to an SWbemNamedValueSet collection
     *
     * @return ISWbemNamedValue pointer that receives the returned ISWbemNamedValue
     *         object.
     */
    public ISWbemNamedValue add(BStr strName, Variant varValue) throws ComException {
        ISWbemNamedValueImpl objWbemNamedValue = new ISWbemNamedValueImpl();
        // Same slot as the three-argument add, with flags left unspecified.
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                (varValue == null ? PTR_NULL : new Pointer.Const(varValue)),
                Variant.createUnspecifiedParameter(),
                (objWbemNamedValue == null ? PTR_NULL : new Pointer(objWbemNamedValue)),
        }
        );
        return objWbemNamedValue;
    }

    /**
     * Removes a named value from an SWbemNamedValueSet collection
     */
    public void remove(BStr strName, Int32 iFlags) throws ComException {
        // Nothing is returned; a failure surfaces only as a ComException.
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                iFlags,
        }
        );
    }

    /**
     * Removes a named value from an SWbemNamedValueSet collection
     */
    public void remove(BStr strName) throws ComException {
        // Same slot as the two-argument remove, with flags left unspecified.
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                Variant.createUnspecifiedParameter(),
        }
        );
    }

    /**
     * Returns a copy of an SWbemNamedValueSet collection
     *
     * @return ISWbemNamedValueSet pointer that receives the returned SWbemNamedValueSet
     *         object.
     */
    public ISWbemNamedValueSet invokeClone() throws ComException {
        ISWbemNamedValueSetImpl objWbemNamedValueSet = new ISWbemNamedValueSetImpl();
        // Asks the COM object for a copy of the collection, so the returned set is a separate COM
        // object. clone() below only makes a second wrapper over this one.
        invokeStandardVirtualMethod(12, (byte) 2, new Parameter[]{
                (objWbemNamedValueSet == null ? PTR_NULL : new Pointer(objWbemNamedValueSet)),
        }
        );
        return objWbemNamedValueSet;
    }

    /**
     * Deletes all named values of an SWbemNamedValueSet collection
     */
    public void deleteAll() throws ComException {
        // The empty array means the native method takes no arguments beyond the interface itself.
        invokeStandardVirtualMethod(13, (byte) 2, new Parameter[]{
        }
        );
    }

    public com.jniwrapper.win32.com.types.IID getIID() {
        return _iid;
    }

    public Object clone() {
        // The result shares the same underlying collection, so changes through either wrapper
        // affect both. Use invokeClone for an independent copy.
        return new ISWbemNamedValueSetImpl(this);
    }
}
