package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemNamedValueSet;
import com.renrilin.os.win.wmi.ISWbemObjectPath;
import com.renrilin.os.win.wmi.ISWbemSecurity;
import com.jniwrapper.Const;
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
 * Wrapper for ISWbemObjectPath on top of IDispatchImpl. Slots 0 to 6 belong to IUnknown and
 * IDispatch, so this interface's own calls start at slot 7. A read-write property takes two
 * adjacent slots, getter first (Path 7 and 8, RelPath 9 and 10). Read-only properties and
 * argument-less calls take one slot each, which shifts every later pair. No slot number can be
 * changed on its own.
 */
public class ISWbemObjectPathImpl extends IDispatchImpl implements ISWbemObjectPath
{
    /**
     * The interface identifier
     */
    public static final String INTERFACE_IDENTIFIER = "{5791BC27-CE9C-11D1-97BF-0000F81E849C}";

    /**
     * The interface identifier
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemObjectPathImpl()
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
    protected ISWbemObjectPathImpl(IUnknownImpl impl) throws ComException
    {
        super(impl);
    }

    /**
     * Links this instance with the existing common object.
     * This constructor must be called only if the given object supports this and all parent interfaces.
     *
     * @param obj - a common object which presumably supports this interface
     */
    public ISWbemObjectPathImpl(IUnknown obj) throws ComException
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
    public ISWbemObjectPathImpl(CLSID classId, ClsCtx dwClsContext) throws ComException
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
    public ISWbemObjectPathImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(classId, pUnkOuter, dwClsContext);
    }

    /**
     * Every getter here follows the same pattern: a new empty BStr is passed by pointer, filled in
     * place by the call, then returned.
     */
    public BStr getPath() throws ComException
    {
        BStr strPath = new BStr();

        invokeStandardVirtualMethod(
                7,
                (byte) 2,
                new Parameter[]
                        {
                                strPath == null ? PTR_NULL : new Pointer(strPath)
                        }
        );

        return strPath;
    }

    /**
     * Every setter here follows the same pattern: the value is wrapped in Const as an input. A
     * null argument is sent as a null pointer rather than as an empty string.
     */
    public void setPath(BStr strPath) throws ComException
    {
        invokeStandardVirtualMethod(
                8,
                (byte) 2,
                new Parameter[]
                        {
                                strPath == null ? PTR_NULL : new Const(strPath)
                        }
        );
    }

    public BStr getRelPath() throws ComException
    {
        BStr strRelPath = new BStr();

        invokeStandardVirtualMethod(
                9,
                (byte) 2,
                new Parameter[]
                        {
                                strRelPath == null ? PTR_NULL : new Pointer(strRelPath)
                        }
        );

        return strRelPath;
    }

    public void setRelPath(BStr strRelPath) throws ComException
    {
        invokeStandardVirtualMethod(
                10,
                (byte) 2,
                new Parameter[]
                        {
                                strRelPath == null ? PTR_NULL : new Const(strRelPath)
                        }
        );
    }

    public BStr getServer() throws ComException
    {
        BStr strServer = new BStr();

        invokeStandardVirtualMethod(
                11,
                (byte) 2,
                new Parameter[]
                        {
                                strServer == null ? PTR_NULL : new Pointer(strServer)
                        }
        );

        return strServer;
    }

    public void setServer(BStr strServer) throws ComException
    {
        invokeStandardVirtualMethod(
                12,
                (byte) 2,
                new Parameter[]
                        {
                                strServer == null ? PTR_NULL : new Const(strServer)
                        }
        );
    }

    public BStr getNamespace() throws ComException
    {
        BStr strNamespace = new BStr();

        invokeStandardVirtualMethod(
                13,
                (byte) 2,
                new Parameter[]
                        {
                                strNamespace == null ? PTR_NULL : new Pointer(strNamespace)
                        }
        );

        return strNamespace;
    }

    public void setNamespace(BStr strNamespace) throws ComException
    {
        invokeStandardVirtualMethod(
                14,
                (byte) 2,
                new Parameter[]
                        {
                                strNamespace == null ? PTR_NULL : new Const(strNamespace)
                        }
        );
    }

    /**
     * ParentNamespace is read-only, so it takes slot 15 alone and DisplayName starts at 16.
     */
    public BStr getParentNamespace() throws ComException
    {
        BStr strParentNamespace = new BStr();

        invokeStandardVirtualMethod(
                15,
                (byte) 2,
                new Parameter[]
                        {
                                strParentNamespace == null ? PTR_NULL : new Pointer(strParentNamespace)
                        }
        );

        return strParentNamespace;
    }

    public BStr getDisplayName() throws ComException
    {
        BStr strDisplayName = new BStr();

        invokeStandardVirtualMethod(
                16,
                (byte) 2,
                new Parameter[]
                        {
                                strDisplayName == null ? PTR_NULL : new Pointer(strDisplayName)
                        }
        );

        return strDisplayName;
    }

    public void setDisplayName(BStr strDisplayName) throws ComException
    {
        invokeStandardVirtualMethod(
                17,
                (byte) 2,
                new Parameter[]
                        {
                                strDisplayName == null ? PTR_NULL : new Const(strDisplayName)
                        }
        );
    }

    /**
     * Getter for the Class property on slot 18; its setter is setClass on slot 19.
     */
    public BStr getClassProperty() throws ComException
    {
        BStr strClass = new BStr();

        invokeStandardVirtualMethod(
                18,
                (byte) 2,
                new Parameter[]
                        {
                                strClass == null ? PTR_NULL : new Pointer(strClass)
                        }
        );

        return strClass;
    }

    public void setClass(BStr strClass) throws ComException
    {
        invokeStandardVirtualMethod(
                19,
                (byte) 2,
                new Parameter[]
                        {
                                strClass == null ? PTR_NULL : new Const(strClass)
                        }
        );
    }

    /**
     * The answer comes back as a VariantBool filled by slot 20, in COM's boolean form rather than
     * as a Java boolean.
     */
    public VariantBool getIsClass() throws ComException
    {
        VariantBool bIsClass = new VariantBool();

        invokeStandardVirtualMethod(
                20,
                (byte) 2,
                new Parameter[]
                        {
                                bIsClass == null ? PTR_NULL : new Pointer(bIsClass)
                        }
        );

        return bIsClass;
    }

    /**
     * Takes no value, unlike the other setters. An empty argument array is passed on slot 21.
     */
    public void setAsClass() throws ComException
    {
        invokeStandardVirtualMethod(
                21,
                (byte) 2,
                new Parameter[0]
        );
    }

    public VariantBool getIsSingleton() throws ComException
    {
        VariantBool bIsSingleton = new VariantBool();

        invokeStandardVirtualMethod(
                22,
                (byte) 2,
                new Parameter[]
                        {
                                bIsSingleton == null ? PTR_NULL : new Pointer(bIsSingleton)
                        }
        );

        return bIsSingleton;
    }

    /**
     * Same shape as setAsClass, on slot 23.
     */
    public void setAsSingleton() throws ComException
    {
        invokeStandardVirtualMethod(
                23,
                (byte) 2,
                new Parameter[0]
        );
    }

    /**
     * An empty named-value-set wrapper is filled through the out-pointer on slot 24 and returned
     * as ISWbemNamedValueSet.
     */
    public ISWbemNamedValueSet getKeys() throws ComException
    {
        ISWbemNamedValueSetImpl objWbemNamedValueSet = new ISWbemNamedValueSetImpl();

        invokeStandardVirtualMethod(
                24,
                (byte) 2,
                new Parameter[]
                        {
                                objWbemNamedValueSet == null ? PTR_NULL : new Pointer(objWbemNamedValueSet)
                        }
        );

        return objWbemNamedValueSet;
    }

    /**
     * Read-only; the security wrapper is filled in place by slot 25.
     */
    public ISWbemSecurity getSecurity_() throws ComException
    {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();

        invokeStandardVirtualMethod(
                25,
                (byte) 2,
                new Parameter[]
                        {
                                objWbemSecurity == null ? PTR_NULL : new Pointer(objWbemSecurity)
                        }
        );

        return objWbemSecurity;
    }

    /**
     * Locale is a read-write pair: getter on 26, setter on 27.
     */
    public BStr getLocale() throws ComException
    {
        BStr strLocale = new BStr();

        invokeStandardVirtualMethod(
                26,
                (byte) 2,
                new Parameter[]
                        {
                                strLocale == null ? PTR_NULL : new Pointer(strLocale)
                        }
        );

        return strLocale;
    }

    public void setLocale(BStr strLocale) throws ComException
    {
        invokeStandardVirtualMethod(
                27,
                (byte) 2,
                new Parameter[]
                        {
                                strLocale == null ? PTR_NULL : new Const(strLocale)
                        }
        );
    }

    /**
     * Authority is the last pair: getter on 28, setter on 29.
     */
    public BStr getAuthority() throws ComException
    {
        BStr strAuthority = new BStr();

        invokeStandardVirtualMethod(
                28,
                (byte) 2,
                new Parameter[]
                        {
                                strAuthority == null ? PTR_NULL : new Pointer(strAuthority)
                        }
        );

        return strAuthority;
    }

    public void setAuthority(BStr strAuthority) throws ComException
    {
        invokeStandardVirtualMethod(
                29,
                (byte) 2,
                new Parameter[]
                        {
                                strAuthority == null ? PTR_NULL : new Const(strAuthority)
                        }
        );
    }

    /**
     * _iid is built once from INTERFACE_IDENTIFIER, and both must match.
     */
    public IID getIID()
    {
        return _iid;
    }

    /**
     * The copy is built from this instance and keeps this class, so it reports the same IID.
     */
    @Override
    public Object clone()
    {
        return new ISWbemObjectPathImpl(this);
    }
}
