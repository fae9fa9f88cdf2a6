/*
 * Exposes one WMI qualifier through its COM automation interface: its value, name, whether it is
 * local, whether it propagates to subclasses or instances, and whether it is overridable or
 * amended. Getters pass a pointer to a freshly built wrapper to one virtual-table slot and return
 * that wrapper once it is filled. Setters occupy the slot right after their getter: 8, 12, 14 and
 * 16. setValue sends its Variant through a constant pointer, while the VariantBool setters pass
 * the value directly. IsAmended has only a getter here, at the last slot, 17.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemQualifier;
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

public class ISWbemQualifierImpl extends IDispatchImpl implements ISWbemQualifier
{
  public static final String INTERFACE_IDENTIFIER = "{79B05932-D3B7-11D1-8B06-00600806D9B6}";

  /**
   * This is an UUID of the interface. 
   */   
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  /**
   * Default constructor.
   */
  public ISWbemQualifierImpl()
  {
  }

  /**
   * Creates an instance from another impl instance.
   */
  protected ISWbemQualifierImpl(IUnknownImpl that) throws ComException
  {
    // Used by clone to build a new wrapper from this one.
    super(that);
  }

  public ISWbemQualifierImpl(IUnknown that) throws ComException
  {
    super(that);
  }

  public ISWbemQualifierImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, dwClsContext);
  }

  public ISWbemQualifierImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * <b>Value</b>
   */   
  public Variant getValue()
      throws ComException
  {
    // Slot 7 fills the fresh Variant in place, and the same object is returned.
    Variant varValue=new Variant();
    
    invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
      (varValue==null? PTR_NULL : new Pointer(varValue))
      });
    return varValue;
  }  

  /**
   * <b>Value</b>
   */   
  public void setValue(Variant varValue) 
      throws ComException
  {
    // The value is passed as a read-only input through Pointer.Const; a null varValue becomes a
    // null pointer.
    invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{
      (varValue==null? PTR_NULL : new Pointer.Const(varValue))
      });
  }  

  /**
   * <b>Name</b>
   */   
  public BStr getName()
      throws ComException
  {
    BStr strName=new BStr();
    
    // The name comes back as a BStr filled through the pointer by slot 9.
    invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : new Pointer(strName))
      });
    return strName;
  }  

  /**
   * <b>IsLocal</b>
   */   
  public VariantBool getIsLocal()
      throws ComException
  {
    VariantBool bIsLocal=new VariantBool();
    
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      (bIsLocal==null? PTR_NULL : new Pointer(bIsLocal))
      });
    return bIsLocal;
  }  

  /**
   * <b>PropagatesToSubclass</b>
   */   
  public VariantBool getPropagatesToSubclass()
      throws ComException
  {
    VariantBool bPropagatesToSubclass=new VariantBool();
    
    // Read/write pairs use adjacent slots: this getter is slot 11 and its setter slot 12.
    invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{
      (bPropagatesToSubclass==null? PTR_NULL : new Pointer(bPropagatesToSubclass))
      });
    return bPropagatesToSubclass;
  }  

  /**
   * <b>PropagatesToSubclass</b>
   */   
  public void setPropagatesToSubclass(VariantBool bPropagatesToSubclass) 
      throws ComException
  {
    // The flag is sent by value, not through a pointer, because the callee only reads it.
    invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{
      bPropagatesToSubclass
      });
  }  

  /**
   * <b>PropagatesToInstance</b>
   */   
  public VariantBool getPropagatesToInstance()
      throws ComException
  {
    VariantBool bPropagatesToInstance=new VariantBool();
    
    invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{
      (bPropagatesToInstance==null? PTR_NULL : new Pointer(bPropagatesToInstance))
      });
    return bPropagatesToInstance;
  }  

  /**
   * <b>PropagatesToInstance</b>
   */   
  public void setPropagatesToInstance(VariantBool bPropagatesToInstance) 
      throws ComException
  {
    // Like the other boolean setters, it passes the VariantBool directly to its slot, 14.
    invokeStandardVirtualMethod(14, (byte)2, new Parameter[]{
      bPropagatesToInstance
      });
  }  

  /**
   * <b>IsOverridable</b>
   */   
  public VariantBool getIsOverridable()
      throws ComException
  {
    VariantBool bIsOverridable=new VariantBool();
    
    invokeStandardVirtualMethod(15, (byte)2, new Parameter[]{
      (bIsOverridable==null? PTR_NULL : new Pointer(bIsOverridable))
      });
    return bIsOverridable;
  }  

  /**
   * <b>IsOverridable</b>
   */   
  public void setIsOverridable(VariantBool bIsOverridable) 
      throws ComException
  {
    // Slot 16, paired with getIsOverridable at 15.
    invokeStandardVirtualMethod(16, (byte)2, new Parameter[]{
      bIsOverridable
      });
  }  

  /**
   * <b>IsAmended</b>
   */   
  public VariantBool getIsAmended()
      throws ComException
  {
    VariantBool bIsAmended=new VariantBool();
    
    // Read-only here: IsAmended is fetched from slot 17, and this class has no matching setter.
    invokeStandardVirtualMethod(17, (byte)2, new Parameter[]{
      (bIsAmended==null? PTR_NULL : new Pointer(bIsAmended))
      });
    return bIsAmended;
  }  

  /**
   * Obtains IID of the interface.
   * @return UUID of the interface.
   */
  public IID getIID()
  {
    return _iid;
  }

  /**
   * Returns a copy of this object.
   * @return a copied instance.
   */ 
  public Object clone()
  {
    // clone builds a new ISWbemQualifierImpl through the protected IUnknownImpl constructor.
    return new ISWbemQualifierImpl(this);
  }
}
