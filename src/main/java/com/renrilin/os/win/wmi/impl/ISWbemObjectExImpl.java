package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemObjectEx;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemObjectTextFormatEnum;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

/**
 * Wrapper for the ISWbemObjectEx interface on top of ISWbemObjectImpl. It adds calls on vtable
 * slots 32 to 35. Each method's slot, argument count and argument order must match the interface
 * layout, or the native call reaches the wrong method.
 */
public class ISWbemObjectExImpl extends ISWbemObjectImpl implements ISWbemObjectEx
{
    /**
     * The interface identifier
     */
    public static final String INTERFACE_IDENTIFIER = "{269AD56A-8A67-4129-BC8C-0506DCFE9880}";

    /**
     * The interface identifier
     */
    private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

    public ISWbemObjectExImpl()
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
    protected ISWbemObjectExImpl(IUnknownImpl impl) throws ComException
    {
        super(impl);
    }

    /**
     * Links this instance with the existing common object.
     * This constructor must be called only if the given object supports this and all parent interfaces.
     *
     * @param obj - a common object which presumably supports this interface
     */
    public ISWbemObjectExImpl(IUnknown obj) throws ComException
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
    public ISWbemObjectExImpl(CLSID classId, ClsCtx dwClsContext) throws ComException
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
    public ISWbemObjectExImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(classId, pUnkOuter, dwClsContext);
    }

    /**
     * Calls slot 32 with typed flags and a named-value set. A null set is sent as a null pointer,
     * not as an empty set.
     */
    public void refresh_(Int32 iFlags, IDispatch objWbemNamedValueSet) throws ComException
    {
        invokeStandardVirtualMethod(
                32,
                (byte) 2,
                new Parameter[]
                        {
                                iFlags,
                                objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)
                        }
        );
    }

    /**
     * Variant form of refresh_ on the same slot 32. Only indexes 0 and 1 are read; later elements
     * are ignored. A null or short array fills each missing position with an unspecified
     * parameter, so exactly two arguments always go out.
     */
    public void refresh_(Variant[] optParams) throws ComException
    {
        invokeStandardVirtualMethod(
                32,
                (byte) 2,
                new Parameter[]
                        {
                                optParams != null && optParams.length > 0 ? (Parameter)optParams[0] : Variant.createUnspecifiedParameter(),
                                optParams != null && optParams.length > 1 ? (Parameter)optParams[1] : Variant.createUnspecifiedParameter()
                        }
        );
    }

    /**
     * Sends both optional arguments as unspecified parameters, which keeps the two-argument shape
     * of slot 32.
     */
    public void refresh_() throws ComException
    {
        invokeStandardVirtualMethod(
                32,
                (byte) 2,
                new Parameter[]
                        {
                                Variant.createUnspecifiedParameter(),
                                Variant.createUnspecifiedParameter()
                        }
        );
    }

    /**
     * An empty property-set wrapper is passed by pointer and filled in place by slot 33. It is
     * returned only if the call does not throw.
     */
    public ISWbemPropertySet getSystemProperties_() throws ComException
    {
        ISWbemPropertySetImpl objWbemPropertySet = new ISWbemPropertySetImpl();

        invokeStandardVirtualMethod(
                33,
                (byte) 2,
                new Parameter[]
                        {
                                objWbemPropertySet == null ? PTR_NULL : new Pointer(objWbemPropertySet)
                        }
        );

        return objWbemPropertySet;
    }

    /**
     * Slot 34 takes four arguments in this order: format, flags, named-value set, and an
     * out-pointer for the text. The returned BStr is the one the call filled in place.
     */
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException
    {
        BStr bsText = new BStr();

        invokeStandardVirtualMethod(
                34,
                (byte) 2,
                new Parameter[]
                        {
                                iObjectTextFormat,
                                iFlags,
                                objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet),
                                bsText == null ? PTR_NULL : new Pointer(bsText)
                        }
        );

        return bsText;
    }

    /**
     * Same slot 34 as the typed form. optParams supplies flags and the named-value set from
     * indexes 0 and 1 only. A null or short array falls back to unspecified parameters, so the
     * out-pointer always stays fourth.
     */
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat, Variant[] optParams) throws ComException
    {
        BStr bsText = new BStr();

        invokeStandardVirtualMethod(
                34,
                (byte) 2,
                new Parameter[]
                        {
                                iObjectTextFormat,
                                optParams != null && optParams.length > 0 ? (Parameter)optParams[0] : Variant.createUnspecifiedParameter(),
                                optParams != null && optParams.length > 1 ? (Parameter)optParams[1] : Variant.createUnspecifiedParameter(),
                                bsText == null ? PTR_NULL : new Pointer(bsText)
                        }
        );

        return bsText;
    }

    /**
     * Format-only form: flags and named-value set go out unspecified, keeping four arguments on
     * slot 34.
     */
    public BStr getText_(WbemObjectTextFormatEnum iObjectTextFormat) throws ComException
    {
        BStr bsText = new BStr();

        invokeStandardVirtualMethod(
                34,
                (byte) 2,
                new Parameter[]
                        {
                                iObjectTextFormat,
                                Variant.createUnspecifiedParameter(),
                                Variant.createUnspecifiedParameter(),
                                bsText == null ? PTR_NULL : new Pointer(bsText)
                        }
        );

        return bsText;
    }

    /**
     * Slot 35 takes the text, format, flags and named-value set. A null bsText or null set is sent
     * as a null pointer, not as an empty value. The text is wrapped in Const because it is input
     * only.
     */
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Int32 iFlags, IDispatch objWbemNamedValueSet)
            throws ComException
    {
        invokeStandardVirtualMethod(
                35,
                (byte) 2,
                new Parameter[]
                        {
                                bsText == null ? PTR_NULL : new Const(bsText),
                                iObjectTextFormat,
                                iFlags,
                                objWbemNamedValueSet == null ? PTR_NULL : new Const((Parameter)objWbemNamedValueSet)
                        }
        );
    }

    /**
     * Variant form for slot 35. Same rule for optParams as getText_: indexes 0 and 1 only, with
     * unspecified parameters for anything missing.
     */
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat, Variant[] optParams) throws ComException
    {
        invokeStandardVirtualMethod(
                35,
                (byte) 2,
                new Parameter[]
                        {
                                bsText == null ? PTR_NULL : new Const(bsText),
                                iObjectTextFormat,
                                optParams != null && optParams.length > 0 ? (Parameter)optParams[0] : Variant.createUnspecifiedParameter(),
                                optParams != null && optParams.length > 1 ? (Parameter)optParams[1] : Variant.createUnspecifiedParameter()
                        }
        );
    }

    /**
     * Text and format only; both optional arguments are sent unspecified so four arguments still
     * reach slot 35.
     */
    public void setFromText_(BStr bsText, WbemObjectTextFormatEnum iObjectTextFormat) throws ComException
    {
        invokeStandardVirtualMethod(
                35,
                (byte) 2,
                new Parameter[]
                        {
                                bsText == null ? PTR_NULL : new Const(bsText),
                                iObjectTextFormat,
                                Variant.createUnspecifiedParameter(),
                                Variant.createUnspecifiedParameter()
                        }
        );
    }

    /**
     * _iid is parsed once at class load from INTERFACE_IDENTIFIER, so the two must always name the
     * same interface.
     */
    @Override
    public IID getIID()
    {
        return _iid;
    }

    /**
     * Returns a new ISWbemObjectExImpl built from this instance, so the copy keeps this class and
     * reports the same IID.
     */
    @Override
    public Object clone()
    {
        return new ISWbemObjectExImpl(this);
    }
}
