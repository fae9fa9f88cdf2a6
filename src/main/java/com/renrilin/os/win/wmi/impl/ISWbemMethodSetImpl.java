package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemMethodSet;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Java wrapper over ISWbemMethodSet. Slot 7 is the enumerator, slot 8 is item and slot 9 is the
 * count. Both item overloads share slot 8.
 */
public class ISWbemMethodSetImpl extends IDispatchImpl implements ISWbemMethodSet {
    // Constants
    /**
     * UUID:        C93BA292-D955-11D1-8B09-00600806D9B6
     * Description: Used to return WMI methods associated with WMI objects
     */
    public static final String INTERFACE_IDENTIFIER = "{C93BA292-D955-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Constructs a new WMI Scripting ISWbemMethodSet object
     */
    public ISWbemMethodSetImpl() {
    }

    /**
     * This constructor produces another interface from IUnknownImpl implementation
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of another interface is not supported
     *          by the current implemented COM class.
     */
    protected ISWbemMethodSetImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Creates interface to the Com object from iunknown interface
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemMethodSet interface is not supported
     *          by the current Com class
     */
    public ISWbemMethodSetImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates instance of Com class specified by CLSID and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemMethodSet interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemMethodSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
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
     *          in case of ISWbemMethodSet interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemMethodSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Queries for methods of a WMI object
     *
     * @return void pointer that receives a pointer to an IEnumVARIANT
     *         interface used to enumerate through the ISWbemMethodSet collection.
     */
    public IUnknown get_NewEnum() throws ComException {
        IUnknownImpl pUnk = new IUnknownImpl();
        // The result is typed only as IUnknown, so it must be queried for the enumeration
        // interface before it can be iterated.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
                (pUnk == null ? PTR_NULL : new Pointer(pUnk)),
        }
        );
        return pUnk;
    }

    /**
     * Returns a specific method object
     *
     * @return ISWbemMethod Object, that receives the returned ISWbemMethod object
     */
    public ISWbemMethod item(BStr strName, Int32 iFlags) throws ComException {
        ISWbemMethodImpl objWbemMethod = new ISWbemMethodImpl();
        // A null name is sent as a null pointer, and iFlags is passed through unchanged. The last
        // argument receives the method object.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                iFlags,
                (objWbemMethod == null ? PTR_NULL : new Pointer(objWbemMethod))
        }
        );
        return objWbemMethod;
    }

    /**
     * Returns a specific method object
     *
     * @return ISWbemMethod Object, that receives the returned ISWbemMethod object
     */
    public ISWbemMethod item(BStr strName) throws ComException {
        ISWbemMethodImpl objWbemMethod = new ISWbemMethodImpl();
        // Uses the same slot as the two-argument overload, with the flags argument sent as a zero
        // Int32.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Const(strName)),
                new Int32(0),
                (objWbemMethod == null ? PTR_NULL : new Pointer(objWbemMethod))
        }
        );
        return objWbemMethod;
    }

    /**
     * Returns the number of items in an ISWbemMethodSet collection
     *
     * @return Int32 Object, that receives the number of items in the
     *         ISWbemMethodSet collection
     */
    public Int32 getCount() throws ComException {
        Int32 iCount = new Int32();
        // The Int32 is overwritten by the call through the pointer. Its initial value is never
        // what gets returned.
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
                (iCount == null ? PTR_NULL : new Pointer(iCount)),
        }
        );
        return iCount;
    }

    public com.jniwrapper.win32.com.types.IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Produces a second Java wrapper over the same COM collection, not a copy of it.
        return new ISWbemMethodSetImpl(this);
    }
}
