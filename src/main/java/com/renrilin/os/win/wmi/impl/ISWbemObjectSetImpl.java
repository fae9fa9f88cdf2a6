package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObject;
import com.renrilin.os.win.wmi.ISWbemObjectSet;
import com.renrilin.os.win.wmi.ISWbemSecurity;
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
 * Wrapper for ISWbemObjectSet; its own calls start at slot 7, after IUnknown and IDispatch. Both
 * item overloads share slot 8 and must send the same three arguments in the same order.
 */
public class ISWbemObjectSetImpl extends IDispatchImpl implements ISWbemObjectSet
{
    /**
     * The interface identifier
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415F-CB41-11D1-8B02-00600806D9B6}";

    /**
     * The interface identifier
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemObjectSetImpl()
    {
        super();
    }

    /**
     * This constructor can be called by different implementations. It creates a new instance of the class and adds corresponding
     * interfaces into it.
     *
     * @param impl - refers to another implementation.
     * @throws ComException - if one of the objects that must be included into this new object has not been found.
     */
    protected ISWbemObjectSetImpl(IUnknownImpl impl) throws ComException
    {
        super(impl);
    }

    /**
     * Links this instance with the existing common object.
     * This constructor must be called only if the given object supports this and all parent interfaces.
     *
     * @param obj - a common object which presumably supports this interface
     */
    public ISWbemObjectSetImpl(IUnknown obj) throws ComException
    {
        super(obj);
    }

    /**
     * Creates a new instance of implementation and tries to find corresponding implementation object in the system.
     *
     * @param classId        - the class identifier of the implementation object that should be found in the system or
     *                       creates a new one.
     * @param dwClsContext   - the context in which the new objects should be found or create. By default (when dwClsContext is
     *                       ClsCtx.ALL) it tries first to INPROC, if failed then LOCALSERVER and after that it tries to
     *                       REMOTESERVER.
     * @throws ComException - if no one desired implementation has not been found or created.
     */
    public ISWbemObjectSetImpl(CLSID classId, ClsCtx dwClsContext) throws ComException
    {
        super(classId, dwClsContext);
    }

    /**
     * Creates a new instance of the interface as part of an aggregate and tries to find corresponding implementation object
     * in the system.
     *
     * @param classId        - the class identifier of the implementation that should be found in the system or creates a new one.
     * @param pUnkOuter      - the controlling outer object of the aggregate.
     * @param dwClsContext   - the context in which the new objects should be found or created. By default (when dwClsContext is
     *                       ClsCtx.ALL)
     *                       it tries first to INPROC, if failed then LOCALSERVER and after that it tries to REMOTESERVER.
     * @throws ComException - if no one desired implementation has not been found or created.
     */
    public ISWbemObjectSetImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(classId, pUnkOuter, dwClsContext);
    }

    /**
     * Slot 7 fills a plain IUnknownImpl through the out-pointer. The result is handed back only as
     * IUnknown, with no more specific wrapper applied here.
     */
    public IUnknown get_NewEnum() throws ComException
    {
        IUnknownImpl pUnk = new IUnknownImpl();

        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]
                        {
                                pUnk == null ? PTR_NULL : new Pointer(pUnk)
                        }
        );

        return pUnk;
    }

    /**
     * Slot 8 takes the object path, the flags and an out-pointer for the object, in that order. A
     * null path is sent as a null pointer.
     */
    public ISWbemObject item(BStr strObjectPath, Int32 iFlags) throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();

        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]
                        {
                                strObjectPath == null ? PTR_NULL : new Const(strObjectPath),
                                iFlags,
                                objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject)
                        }
        );

        return objWbemObject;
    }

    /**
     * Same slot 8; flags go out as a 32-bit zero in the middle position so the
     * out-pointer stays third.
     */
    public ISWbemObject item(BStr strObjectPath) throws ComException
    {
        ISWbemObjectImpl objWbemObject = new ISWbemObjectImpl();

        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]
                        {
                                strObjectPath == null ? PTR_NULL : new Const(strObjectPath),
                                new Int32(0),
                                objWbemObject == null ? PTR_NULL : new Pointer(objWbemObject)
                        }
        );

        return objWbemObject;
    }

    /**
     * The count is written into the Int32 in place by slot 9 and returned as that wrapper.
     */
    public Int32 getCount() throws ComException
    {
        Int32 iCount = new Int32();

        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]
                        {
                                iCount == null ? PTR_NULL : new Pointer(iCount)
                        }
        );

        return iCount;
    }

    /**
     * Read-only; the security wrapper is filled by slot 10.
     */
    public ISWbemSecurity getSecurity_() throws ComException
    {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();

        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]
                        {
                                objWbemSecurity == null ? PTR_NULL : new Pointer(objWbemSecurity)
                        }
        );

        return objWbemSecurity;
    }

    /**
     * _iid is parsed once from INTERFACE_IDENTIFIER, and the two must agree.
     */
    public IID getIID()
    {
        return _iid;
    }

    /**
     * The copy is built from this instance and keeps this class and its IID.
     */
    @Override
    public Object clone()
    {
        return new ISWbemObjectSetImpl(this);
    }
}
