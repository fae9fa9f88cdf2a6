package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemMethod;
import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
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
 * Java wrapper over ISWbemMethod. Slots 7 to 11 map in order to getName, getOrigin,
 * getInParameters, getOutParameters and getQualifiers_. Inserting or reordering a slot would
 * silently call the wrong native method.
 */
public class ISWbemMethodImpl extends IDispatchImpl implements ISWbemMethod {
    // Constants
    /**
     * UUID:        422E8E90-D955-11D1-8B09-00600806D9B6
     * Description: Use Methods of the ISWbemMethod interface to retrieve
     *              information about a WMI method.
     */
    public static final String INTERFACE_IDENTIFIER = "{422E8E90-D955-11D1-8B09-00600806D9B6}";
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /**
     * Constructs a new WMI Scripting ISWbemMethod object
     */
    public ISWbemMethodImpl() {
    }

    /**
     * This constructor produces another interface from IUnknownImpl implementation
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of another interface is not supported
     *          by the current implemented COM class.
     */
    protected ISWbemMethodImpl(IUnknownImpl that) throws ComException {
        super(that);
    }

    /**
     * Creates interface to the Com object from iunknown interface
     *
     * @param that source object
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemMethod interface is not supported
     *          by the current Com class
     */
    public ISWbemMethodImpl(IUnknown that) throws ComException {
        super(that);
    }

    /**
     * Creates instance of Com class specified by CLSID and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws com.jniwrapper.win32.com.ComException
     *          in case of ISWbemMethod interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemMethodImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException {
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
     *          in case of ISWbemMethod interface is not supported
     *          by the current Com class or olecreation failed.
     */
    public ISWbemMethodImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Returns the name of this WMI method
     *
     * @return void pointer that receives the name of the method
     */
    public BStr getName() throws ComException {
        BStr strName = new BStr();
        // The BStr starts empty and is filled through the pointer by the call. It holds the name
        // only if the call returns without a ComException.
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{
                (strName == null ? PTR_NULL : new Pointer(strName)),
        }
        );
        return strName;
    }

    /**
     * Returns the origin of this method
     *
     * @return void pointer that receives a string indicating the location of
     *         the method in the class hierarchy
     */
    public BStr getOrigin() throws ComException {
        BStr strOrigin = new BStr();
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{
                (strOrigin == null ? PTR_NULL : new Pointer(strOrigin)),
        }
        );
        return strOrigin;
    }

    /**
     * Returns an ISWbemObject object that houses the method input parameters
     *
     * @return void pointer that receives the input parameters for the method
     */
    public ISWbemObject getInParameters() throws ComException {
        ISWbemObjectImpl objWbemInParameters = new ISWbemObjectImpl();
        // The wrapper is created unbound, and the call writes the input-parameter object's
        // interface pointer into it.
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{
                (objWbemInParameters == null ? PTR_NULL : new Pointer(objWbemInParameters)),
        }
        );
        return objWbemInParameters;
    }

    /**
     * Returns an ISWbemObject object that houses the method output parameters
     *
     * @return void pointer that receives the output parameters for the method
     */
    public ISWbemObject getOutParameters() throws ComException {
        ISWbemObjectImpl objWbemOutParameters = new ISWbemObjectImpl();
        // Same pattern as getInParameters, one slot later, for the output parameters.
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{
                (objWbemOutParameters == null ? PTR_NULL : new Pointer(objWbemOutParameters)),
        }
        );
        return objWbemOutParameters;
    }

    /**
     * Returns the qualifier set attached to this method, read through slot 11.
     */
    public ISWbemQualifierSet getQualifiers_() throws ComException {
        ISWbemQualifierSetImpl objWbemQualifierSet = new ISWbemQualifierSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{
                (objWbemQualifierSet == null ? PTR_NULL : new Pointer(objWbemQualifierSet)),
        }
        );
        return objWbemQualifierSet;
    }

    public com.jniwrapper.win32.com.types.IID getIID() {
        return _iid;
    }

    public Object clone() {
        // Produces a second Java wrapper over the same COM object; it does not copy the method
        // definition.
        return new ISWbemMethodImpl(this);
    }
}
