package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wrapper for ISWbemPrivilege; its own calls start at slot 7. IsEnabled is the only read-write
 * property and uses slots 7 and 8. Name, DisplayName and Identifier are read-only on slots 9, 10
 * and 11.
 */
public class ISWbemPrivilegeImpl extends IDispatchImpl implements ISWbemPrivilege
{
    /**
     * The interface identifier
     */
    public static final String INTERFACE_IDENTIFIER = "{26EE67BD-5804-11D2-8B4A-00600806D9B6}";

    /**
     * The interface identifier
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemPrivilegeImpl()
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
    protected ISWbemPrivilegeImpl(IUnknownImpl impl) throws ComException
    {
        super(impl);
    }

    /**
     * Links this instance with the existing common object.
     * This constructor must be called only if the given object supports this and all parent interfaces.
     *
     * @param obj - a common object which presumably supports this interface
     */
    public ISWbemPrivilegeImpl(IUnknown obj) throws ComException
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
    public ISWbemPrivilegeImpl(CLSID classId, ClsCtx dwClsContext) throws ComException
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
    public ISWbemPrivilegeImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(classId, pUnkOuter, dwClsContext);
    }

    public VariantBool getIsEnabled() throws ComException
    {
        VariantBool bIsEnabled = new VariantBool();

        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]
                        {
                                bIsEnabled == null ? PTR_NULL : new Pointer(bIsEnabled)
                        }
        );

        return bIsEnabled;
    }

    /**
     * The VariantBool is passed directly, unlike the BStr inputs in the other wrappers, which go
     * through Const with a null check.
     */
    public void setIsEnabled(VariantBool bIsEnabled) throws ComException
    {
        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]{bIsEnabled}
        );
    }

    /**
     * Slot 9 is the Name property even though the local is called strDisplayName. DisplayName
     * itself is slot 10.
     */
    public BStr getName() throws ComException
    {
        BStr strDisplayName = new BStr();

        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]
                        {
                                strDisplayName == null ? PTR_NULL : new Pointer(strDisplayName)
                        }
        );

        return strDisplayName;
    }

    public BStr getDisplayName() throws ComException
    {
        BStr strDisplayName = new BStr();

        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]
                        {
                                strDisplayName == null ? PTR_NULL : new Pointer(strDisplayName)
                        }
        );

        return strDisplayName;
    }

    /**
     * The enum wrapper is filled in place by slot 11, so its value comes only from the native
     * side.
     */
    public WbemPrivilegeEnum getIdentifier() throws ComException
    {
        WbemPrivilegeEnum iPrivilege = new WbemPrivilegeEnum();

        invokeStandardVirtualMethod(
                11,
                (byte) 2,
                new Parameter[]
                        {
                                iPrivilege == null ? PTR_NULL : new Pointer(iPrivilege)
                        }
        );

        return iPrivilege;
    }

    /**
     * _iid is parsed once from INTERFACE_IDENTIFIER, and both must name the same interface.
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
        return new ISWbemPrivilegeImpl(this);
    }
}
