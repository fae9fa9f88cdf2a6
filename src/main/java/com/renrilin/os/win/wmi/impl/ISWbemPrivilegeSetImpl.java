/*
 * Wraps a COM automation interface over a set of WMI privileges, so Java code can enumerate, look
 * up, count, add, remove and clear privilege entries. Each method calls one slot of the
 * interface's virtual table through invokeStandardVirtualMethod. Inputs go first and, where a
 * result is expected, a pointer to a freshly built wrapper goes last; the native call fills that
 * wrapper and the method returns it. The shorter add and addAsString overloads use the same slots
 * as their full forms and send an unspecified Variant where the enabled flag would go. The class
 * keeps no state of its own beyond what IDispatchImpl holds.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemPrivilege;
import com.renrilin.os.win.wmi.ISWbemPrivilegeSet;
import com.renrilin.os.win.wmi.WbemPrivilegeEnum;
import com.jniwrapper.Const;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.automation.impl.IDispatchImpl;
import com.jniwrapper.win32.automation.types.BStr;
import com.jniwrapper.win32.automation.types.Variant;
import com.jniwrapper.win32.automation.types.VariantBool;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class ISWbemPrivilegeSetImpl extends IDispatchImpl implements ISWbemPrivilegeSet
{
  /**
   * Interface id string; _iid is parsed from it once at class load, and getIID hands back that one
   * IID on every call.
   */
  public static final String INTERFACE_IDENTIFIER = "{26EE67BF-5804-11D2-8B4A-00600806D9B6}";

  /**
   * This is an UUID of the interface. 
   */   
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  /**
   * Default constructor.
   */
  public ISWbemPrivilegeSetImpl()
  {
  }

  /**
   * Creates an instance from another impl instance.
   */
  protected ISWbemPrivilegeSetImpl(IUnknownImpl that) throws ComException
  {
    // Lets clone build a new wrapper from an existing one by passing this.
    super(that);
  }

  public ISWbemPrivilegeSetImpl(IUnknown that) throws ComException
  {
    super(that);
  }

  public ISWbemPrivilegeSetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, dwClsContext);
  }

  public ISWbemPrivilegeSetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
  {
    // Same as the two-argument form, but it also forwards pUnkOuter to IDispatchImpl.
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * <b>get_NewEnum</b>
   */   
  public IUnknown get_NewEnum()
      throws ComException
  {
    // The empty IUnknownImpl is the out-parameter target: slot 7 writes the enumerator into it
    // through the Pointer, and that same object is returned, so each call yields a new wrapper.
    com.jniwrapper.win32.com.impl.IUnknownImpl pUnk=new com.jniwrapper.win32.com.impl.IUnknownImpl();
    
    invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
      (pUnk==null? PTR_NULL : new Pointer(pUnk))
      });
    return pUnk;
  }  

  /**
   * <b>Item</b>
   */   
  public ISWbemPrivilege item(WbemPrivilegeEnum iPrivilege) 
      throws ComException
  {
    // Slot 8 receives iPrivilege by value and writes the matching entry into the empty
    // ISWbemPrivilegeImpl, which holds the result only after the call returns.
    ISWbemPrivilegeImpl objWbemPrivilege=new ISWbemPrivilegeImpl();
    
    invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{
      iPrivilege,
      (objWbemPrivilege==null? PTR_NULL : new Pointer(objWbemPrivilege))
      });
    return objWbemPrivilege;
  }  

  /**
   * <b>Count</b>
   */   
  public Int32 getCount()
      throws ComException
  {
    // The count comes back through an out-parameter: the fresh Int32 is passed by pointer and read
    // after slot 9 writes the number into it.
    Int32 iCount=new Int32();
    
    invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{
      (iCount==null? PTR_NULL : new Pointer(iCount))
      });
    return iCount;
  }  

  /**
   * <b>Add</b>
   */   
  public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege,VariantBool bIsEnabled) 
      throws ComException
  {
    ISWbemPrivilegeImpl objWbemPrivilege=new ISWbemPrivilegeImpl();
    
    // Arguments must follow slot 10's parameter order: privilege, enabled flag, then the pointer
    // that receives the new entry.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      iPrivilege,
      bIsEnabled,
      (objWbemPrivilege==null? PTR_NULL : new Pointer(objWbemPrivilege))
      });
    return objWbemPrivilege;
  }  

  /**
   * <b>Add</b>
   */   
  public ISWbemPrivilege add(WbemPrivilegeEnum iPrivilege
      ) 
      throws ComException
  {
    ISWbemPrivilegeImpl objWbemPrivilege=new ISWbemPrivilegeImpl();
    
    // Uses the same slot as the two-argument add; the unspecified Variant fills the bIsEnabled
    // position, so the parameter count stays at three and the callee sees that argument as
    // omitted.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      iPrivilege,
      Variant.createUnspecifiedParameter(),
      (objWbemPrivilege==null? PTR_NULL : new Pointer(objWbemPrivilege))
      });
    return objWbemPrivilege;
  }  

  /**
   * <b>Remove</b>
   */   
  public void remove(WbemPrivilegeEnum iPrivilege) 
      throws ComException
  {
    // Remove produces no result, so only the privilege to drop is passed to slot 11, with no
    // out-pointer.
    invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{
      iPrivilege
      });
  }  

  /**
   * <b>DeleteAll</b>
   */   
  public void deleteAll() 
      throws ComException
  {
    // Slot 12 gets an empty argument array; nothing is sent and nothing is read back.
    invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{
      });
  }  

  /**
   * <b>AddAsString</b>
   */   
  public ISWbemPrivilege addAsString(BStr strPrivilege,VariantBool bIsEnabled) 
      throws ComException
  {
    ISWbemPrivilegeImpl objWbemPrivilege=new ISWbemPrivilegeImpl();
    
    // The name is wrapped in Const so it is passed as an input only; a null strPrivilege is sent
    // as a null pointer and is not rejected on the Java side.
    invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{
      (strPrivilege==null? PTR_NULL : (Parameter)new Const(strPrivilege)),
      bIsEnabled,
      (objWbemPrivilege==null? PTR_NULL : new Pointer(objWbemPrivilege))
      });
    return objWbemPrivilege;
  }  

  /**
   * <b>AddAsString</b>
   */   
  public ISWbemPrivilege addAsString(BStr strPrivilege
      ) 
      throws ComException
  {
    ISWbemPrivilegeImpl objWbemPrivilege=new ISWbemPrivilegeImpl();
    
    // As with add, the one-argument form puts an unspecified Variant in the enabled-flag position
    // of slot 13.
    invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{
      (strPrivilege==null? PTR_NULL : (Parameter)new Const(strPrivilege)),
      Variant.createUnspecifiedParameter(),
      (objWbemPrivilege==null? PTR_NULL : new Pointer(objWbemPrivilege))
      });
    return objWbemPrivilege;
  }  

  /**
   * Obtains IID of the interface.
   * @return UUID of the interface.
   */
  public IID getIID()
  {
    // Returns the shared static IID, not a per-instance one.
    return _iid;
  }

  /**
   * Returns a copy of this object.
   * @return a copied instance.
   */ 
  public Object clone()
  {
    // clone goes through the protected IUnknownImpl constructor, so the result is again an
    // ISWbemPrivilegeSetImpl.
    return new ISWbemPrivilegeSetImpl(this);
  }
}
