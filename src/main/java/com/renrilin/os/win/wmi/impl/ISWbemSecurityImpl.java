/*
 * Wraps a COM dispatch interface that holds an impersonation level, an authentication level and a
 * privilege set, mapping each accessor to a fixed slot through invokeStandardVirtualMethod.
 * Getters pass a Pointer to a fresh value or wrapper for the native side to fill, and setters send
 * their argument by value. Getter and setter for each level sit in adjacent slots, 7 and 8 for
 * impersonation and 9 and 10 for authentication, with the privilege set read from slot 11.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum;
import com.renrilin.os.win.wmi.WbemImpersonationLevelEnum;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemSecurityImpl extends IDispatchImpl implements com.renrilin.os.win.wmi.ISWbemSecurity
{
    public ISWbemSecurityImpl()
    {
    }

    /**
     * Protected, and used by clone to build a new wrapper from an existing implementation.
     */
    protected ISWbemSecurityImpl(IUnknownImpl that) throws ComException
    {
        super(that);
    }


    public ISWbemSecurityImpl(IUnknown that) throws ComException
    {
        super(that);
    }

    public ISWbemSecurityImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, dwClsContext);
    }

    public ISWbemSecurityImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
    {
        super(clsid, pUnkOuter, dwClsContext);
    }

    /**
     * The level comes back in a new WbemImpersonationLevelEnum written through the pointer, so
     * each call returns a fresh object.
     */
    public com.renrilin.os.win.wmi.WbemImpersonationLevelEnum getImpersonationLevel() throws ComException
    {
        com.renrilin.os.win.wmi.WbemImpersonationLevelEnum iImpersonationLevel = new com.renrilin.os.win.wmi.WbemImpersonationLevelEnum();
        invokeStandardVirtualMethod(7, (byte) 2, new Parameter[]{(iImpersonationLevel == null) ? PTR_NULL : new Pointer(iImpersonationLevel)});
        return iImpersonationLevel;
    }

    /**
     * The enum goes by value; which values are accepted is decided by the native side, not checked
     * here.
     */
    public void setImpersonationLevel(WbemImpersonationLevelEnum iImpersonationLevel) throws ComException
    {
        invokeStandardVirtualMethod(8, (byte) 2, new Parameter[]{iImpersonationLevel});
    }

    /**
     * Same pattern as the impersonation getter, using slot 9 and a new
     * WbemAuthenticationLevelEnum.
     */
    public com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum getAuthenticationLevel() throws ComException
    {
        com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum iAuthenticationLevel = new com.renrilin.os.win.wmi.WbemAuthenticationLevelEnum();
        invokeStandardVirtualMethod(9, (byte) 2, new Parameter[]{(iAuthenticationLevel == null) ? PTR_NULL : new Pointer(iAuthenticationLevel)});
        return iAuthenticationLevel;
    }

    public void setAuthenticationLevel(WbemAuthenticationLevelEnum iAuthenticationLevel) throws ComException
    {
        invokeStandardVirtualMethod(10, (byte) 2, new Parameter[]{iAuthenticationLevel});
    }

    /**
     * Returns a new ISWbemPrivilegeSetImpl on each call, filled by slot 11.
     */
    public com.renrilin.os.win.wmi.ISWbemPrivilegeSet getPrivileges() throws ComException
    {
        ISWbemPrivilegeSetImpl objWbemPrivilegeSet = new ISWbemPrivilegeSetImpl();
        invokeStandardVirtualMethod(11, (byte) 2, new Parameter[]{(objWbemPrivilegeSet == null) ? PTR_NULL : new Pointer(objWbemPrivilegeSet)});
        return objWbemPrivilegeSet;
    }

    /**
     * _iid and INTERFACE_IDENTIFIER hold the same identifier and must be kept equal.
     */
    private static final IID _iid = IID.create("{B54D66E6-2287-11D2-8B33-00600806D9B6}");
    public static final String INTERFACE_IDENTIFIER = "{B54D66E6-2287-11D2-8B33-00600806D9B6}";

    public IID getIID()
    {
        return _iid;
    }

    /**
     * Builds a new wrapper from this one through the protected IUnknownImpl constructor.
     */
    public Object clone()
    {
        return new ISWbemSecurityImpl(this);
    }
}
