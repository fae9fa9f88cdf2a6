package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemLocator;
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
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Java wrapper over the WMI scripting locator interface. Each method calls a fixed vtable slot, so
 * the slot numbers must follow the interface's declaration order: connectServer is slot 7 and
 * getSecurity_ is slot 8.
 */
public class ISWbemLocatorImpl extends IDispatchImpl implements ISWbemLocator
{
    // Constants
    /**
     * UUID:        76A6415B-CB41-11D1-8B02-00600806D9B6
     * Description: Defines various ways you can connect to and query WMI.
     */
    public static final String INTERFACE_IDENTIFIER = "{76A6415B-CB41-11D1-8B02-00600806D9B6}";
    /**
     * Built once for the class; getIID hands back this same instance for every wrapper.
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    /** Constructs a new WMI Scripting ISWbemLocator object */
    public ISWbemLocatorImpl()
    {
    }

    /**
     * This constructor produces another interface from IUnknownImpl implementation
     *
     * @param that source object
     * @throws ComException in case of another interface is not supported
     *                      by the current implemented COM class.
     */
    protected ISWbemLocatorImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }

    /**
     * Creates interface to the Com object from iunknown interface
     *
     * @param that source object
     * @throws ComException in case of ISWbemLocator interface is not supported
     *                      by the current Com class
     */
    public ISWbemLocatorImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    /**
     * Creates instance of Com class specified by CLSID and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws ComException in case of ISWbemLocator interface is not supported
     *                      by the current Com class or olecreation failed.
     */
    public ISWbemLocatorImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    /**
     * Creates instance of Com class specified by CLSID inside the aggregating component
     * and obtains default interface
     *
     * @param clsid        a CLSID of the COM class
     * @param pUnkOuter    a pointer to the aggregating component object
     * @param dwClsContext class context, see <code>ClsCtx</code>
     * @throws ComException in case of ISWbemLocator interface is not supported
     *                      by the current Com class or olecreation failed.
     */
    public ISWbemLocatorImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * Connects to an Instance of WMI
     *
     * @return ISWbemServices Object, for accessing Services of WMI
     */
    public ISWbemServices connectServer(BStr strServer,
                                        BStr strNamespace,
                                        BStr strUser,
                                        BStr strPassword,
                                        BStr strLocale,
                                        BStr strAuthority,
                                        Int32 iSecurityFlags,
                                        IDispatch objWbemNamedValueSet) throws ComException
    {
        ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();
        // Slot 7 is the first slot after the seven inherited from IUnknown and IDispatch. The
        // argument order here must match the native signature exactly. A null string or a null
        // named value set is sent as a null pointer. The trailing pointer is where the call writes
        // the services interface into objWbemServices.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
              (strServer == null ? PTR_NULL :
                    new Const(strServer)),
              (strNamespace == null ? PTR_NULL :
                    new Const(strNamespace)),
              (strUser == null ? PTR_NULL :
                    new Const(strUser)),
              (strPassword == null ? PTR_NULL :
                    new Const(strPassword)),
              (strLocale == null ? PTR_NULL :
                    new Const(strLocale)),
              (strAuthority == null ? PTR_NULL :
                    new Const(strAuthority)),
              iSecurityFlags,
              (objWbemNamedValueSet == null ? PTR_NULL :
                    new Const((Parameter)objWbemNamedValueSet)),
              (objWbemServices == null ? PTR_NULL : new Pointer(objWbemServices)),
            }
        );
        // objWbemServices is bound to a COM object only after the call above has written into it;
        // if the call throws, the wrapper is never returned.
        return objWbemServices;
    }

    /**
     * @param optParams0 array of optional parameters
     * @return ISWbemServices Object, for accessing Services of WMI
     */
    public ISWbemServices connectServer(Variant[] optParams0) throws ComException {
        ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();
        // At most eight entries are used, in the same order as the typed overload. Missing entries
        // are sent as unspecified, and entries past the eighth are ignored. For example, a
        // two-element array supplies server and namespace and leaves the other six unspecified. A
        // null array sends all eight as unspecified.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
              (optParams0 != null && optParams0.length > 0 ? optParams0[0] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 1 ? optParams0[1] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 2 ? optParams0[2] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 3 ? optParams0[3] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 4 ? optParams0[4] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 5 ? optParams0[5] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 6 ? optParams0[6] : Variant.createUnspecifiedParameter()),
              (optParams0 != null && optParams0.length > 7 ? optParams0[7] : Variant.createUnspecifiedParameter()),
              (objWbemServices == null ? PTR_NULL : new Pointer(objWbemServices)),
            }
        );
        return objWbemServices;
    }

    /**
     * Connects to WMI with all parameters left unspecified.
     *
     * @return ISWbemServices Object, for accessing Services of WMI
     * @throws ComException
     */
    public ISWbemServices connectServer() throws ComException {
        ISWbemServicesImpl objWbemServices = new ISWbemServicesImpl();
        // Uses the same slot as the other overloads, with every optional input unspecified, so no
        // server, namespace, credentials, locale, authority, flags or value set is supplied.
        invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              Variant.createUnspecifiedParameter(),
              (objWbemServices == null ? PTR_NULL : new Pointer(objWbemServices)),
            }
        );
        return objWbemServices;
    }


    /**
     * Specifies settings to use when impersonating a WMI service to access an
     * object. It can optionally be called by a consumer to change the security
     * settings that are used in WMI method calls.
     *
     * @return ISWbemSecurity Object, for changing security settings that
     *         are used when impersonating
     */
    public ISWbemSecurity getSecurity_() throws ComException
    {
        ISWbemSecurityImpl objWbemSecurity = new ISWbemSecurityImpl();
        // The only argument is the out pointer that receives the security object.
        invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{
              (objWbemSecurity == null ? PTR_NULL : new Pointer(objWbemSecurity)),
            }
        );
        return objWbemSecurity;
    }

    public IID getIID()
    {
        return _iid;
    }

    public Object clone()
    {
        // Wraps this same COM object in a new Java wrapper instead of creating a new COM instance,
        // unlike the CLSID constructors.
        return new ISWbemLocatorImpl(this);
    }
}
