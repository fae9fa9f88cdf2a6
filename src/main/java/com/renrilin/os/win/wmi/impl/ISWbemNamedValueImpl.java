package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValue;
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
 * Java wrapper over ISWbemNamedValue. Slot 7 reads the value, slot 8 writes it and slot 9 reads
 * the name, in that fixed order.
 */
public class ISWbemNamedValueImpl extends IDispatchImpl implements ISWbemNamedValue {
    // Constants
    /**
     * UUID:        76A64164-CB41-11D1-8B02-00600806D9B6
     * Description: Returns a named value as a name/value pair.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A64164-CB41-11D1-8B02-00600806D9B6}";
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Constructs a new WMI Scripting ISWbemNamedValue object
     */
    public ISWbemNamedValueImpl() {
    }

    /**
     * This constructor produces another interface from IUnknownImpl implementation
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of another interface is not supported
     *          by the current implemented COM class.
     */
    protected ISWbemNamedValueImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Creates interface to the Com object from iunknown interface
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemNamedValue interface is not supported
     *          by the current Com class
     */
    public ISWbemNamedValueImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates instance of Com class specified by CLSID and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemNamedValue interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemNamedValueImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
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
     *          in case of ISWbemNamedValue interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemNamedValueImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Returns a value for a named value object
     *
     * @return Variant that receives any valid BSTR or Variant value type.
     */
    public Variant getValue() throws ComException {
        Variant varValue = new Variant();
        // The call writes the value into varValue through the pointer. The returned Variant is
        // meaningful only after a successful call.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
                (varValue == null ? PTR_NULL : new Pointer(varValue)),
        }
        );
        return varValue;
    }

    /**
     * Sets a value for a named value object
     *
     * @param varValue a VARIANT that contains any valid BSTR or Variant value
     *                 type for this object.
     */
    public void setValue(Variant varValue) throws ComException {
        // The value is passed as a const pointer because it is an input only. A null Variant is
        // sent as a null pointer.
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (varValue == null ? PTR_NULL : new Pointer.Const(varValue)),
        }
        );
    }

    /**
     * Returns the name associated with a named value object
     *
     * @return void pointer that receives the name associated with this object.
     */
    public BStr getName() throws ComException {
        BStr strName = new BStr();
        // Same out-pointer pattern as getValue, two slots later.
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Pointer(strName)),
        }
        );
        return strName;
    }

    public com.jniwrapper.win32.com.types.IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Produces a second Java wrapper over the same COM object.
        return new ISWbemNamedValueImpl(this);
    }
}
