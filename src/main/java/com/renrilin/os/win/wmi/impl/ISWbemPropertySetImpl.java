/*
 * Wraps a COM automation interface over the set of properties of a WMI object, so Java code can
 * enumerate, fetch by name, count, add and remove properties. Each call goes to one virtual-table
 * slot, with inputs first and, for calls that return a property, a pointer to an empty
 * ISWbemPropertyImpl that the native call fills. item, add and remove have several overloads that
 * share a slot. The short forms fill the arguments left out either with an unspecified Variant or,
 * for item, with a zero Int32, so the callee always gets the same parameter count. Property names
 * are passed as constant BStr inputs, and a null name becomes a null pointer.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemPropertySet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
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

public class ISWbemPropertySetImpl extends IDispatchImpl implements ISWbemPropertySet
{
  public static final String INTERFACE_IDENTIFIER = "{DEA0A7B2-D4BA-11D1-8B09-00600806D9B6}";

  /**
   * This is an UUID of the interface. 
   */   
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  /**
   * Default constructor.
   */
  public ISWbemPropertySetImpl()
  {
  }

  /**
   * Creates an instance from another impl instance.
   */
  protected ISWbemPropertySetImpl(IUnknownImpl that) throws ComException
  {
    super(that);
  }

  public ISWbemPropertySetImpl(IUnknown that) throws ComException
  {
    // Wraps an existing IUnknown; the other constructors follow the same pattern as the sibling
    // wrapper classes.
    super(that);
  }

  public ISWbemPropertySetImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, dwClsContext);
  }

  public ISWbemPropertySetImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * <b>get_NewEnum</b>
   */   
  public IUnknown get_NewEnum()
      throws ComException
  {
    // Slot 7 writes the enumerator into this empty IUnknownImpl, which is then returned as is.
    com.jniwrapper.win32.com.impl.IUnknownImpl pUnk=new com.jniwrapper.win32.com.impl.IUnknownImpl();
    
    invokeStandardVirtualMethod(7, (byte)2, new Parameter[]{
      (pUnk==null? PTR_NULL : new Pointer(pUnk))
      });
    return pUnk;
  }  

  /**
   * <b>Item</b>
   */   
  public ISWbemProperty item(BStr strName,Int32 iFlags) 
      throws ComException
  {
    ISWbemPropertyImpl objWbemProperty=new ISWbemPropertyImpl();
    
    // The name is sent as a constant input and iFlags by value; the property found is written into
    // objWbemProperty through the last pointer.
    invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      iFlags,
      (objWbemProperty==null? PTR_NULL : new Pointer(objWbemProperty))
      });
    return objWbemProperty;
  }  

  /**
   * <b>Item</b>
   */   
  public ISWbemProperty item(BStr strName
      ) 
      throws ComException
  {
    ISWbemPropertyImpl objWbemProperty=new ISWbemPropertyImpl();
    
    // iFlags is sent as a zero Int32, the callee's default flags.
    invokeStandardVirtualMethod(8, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      new Int32(0),
      (objWbemProperty==null? PTR_NULL : new Pointer(objWbemProperty))
      });
    return objWbemProperty;
  }  

  /**
   * <b>Count</b>
   */   
  public Int32 getCount()
      throws ComException
  {
    Int32 iCount=new Int32();
    
    // The count is read back from the Int32 that slot 9 fills through the pointer.
    invokeStandardVirtualMethod(9, (byte)2, new Parameter[]{
      (iCount==null? PTR_NULL : new Pointer(iCount))
      });
    return iCount;
  }  

  /**
   * <b>Add</b>
   */   
  public ISWbemProperty add(BStr strName,WbemCimtypeEnum iCimType,VariantBool bIsArray,Int32 iFlags) 
      throws ComException
  {
    ISWbemPropertyImpl objWbemProperty=new ISWbemPropertyImpl();
    
    // Full form of add: name, CIM type, array flag and flags are all given, in slot 10's parameter
    // order, followed by the out-pointer.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      iCimType,
      bIsArray,
      iFlags,
      (objWbemProperty==null? PTR_NULL : new Pointer(objWbemProperty))
      });
    return objWbemProperty;
  }  

  /**
   * <b>Add</b>
   */   
  public ISWbemProperty add(BStr strName,WbemCimtypeEnum iCimType,
      Variant [] optParams2) 
      throws ComException
  {
    ISWbemPropertyImpl objWbemProperty=new ISWbemPropertyImpl();
    
    // Maps optParams2 onto the two trailing arguments: index 0 fills the bIsArray position and
    // index 1 the iFlags position. A null or short array leaves the missing ones as unspecified
    // Variants, and elements beyond index 1 are ignored. For example, a one-element array sends
    // that element third and an unspecified Variant fourth.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      iCimType,
      ((optParams2==null || optParams2.length<=0)? Variant.createUnspecifiedParameter() : optParams2[0]),
      ((optParams2==null || optParams2.length<=1)? Variant.createUnspecifiedParameter() : optParams2[1]),
      (objWbemProperty==null? PTR_NULL : new Pointer(objWbemProperty))
      });
    return objWbemProperty;
  }  

  /**
   * <b>Add</b>
   */   
  public ISWbemProperty add(BStr strName,WbemCimtypeEnum iCimType) 
      throws ComException
  {
    ISWbemPropertyImpl objWbemProperty=new ISWbemPropertyImpl();
    
    // Same as passing a null optParams2: both trailing positions get unspecified Variants.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      iCimType,
      Variant.createUnspecifiedParameter(),
      Variant.createUnspecifiedParameter(),
      (objWbemProperty==null? PTR_NULL : new Pointer(objWbemProperty))
      });
    return objWbemProperty;
  }  

  /**
   * <b>Remove</b>
   */   
  public void remove(BStr strName,Int32 iFlags) 
      throws ComException
  {
    // Remove returns nothing, so slot 11 gets only the name and flags.
    invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      iFlags
      });
  }  

  /**
   * <b>Remove</b>
   */   
  public void remove(BStr strName
      ) 
      throws ComException
  {
    // Unlike the one-argument item, which sends a zero Int32 for the flags, this form sends an
    // unspecified Variant in that position.
    invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{
      (strName==null? PTR_NULL : (Parameter)new Const(strName)),
      Variant.createUnspecifiedParameter()
      });
  }  

  /**
   * Obtains IID of the interface.
   * @return UUID of the interface.
   */
  public IID getIID()
  {
    // Returns the static IID shared by all instances.
    return _iid;
  }

  /**
   * Returns a copy of this object.
   * @return a copied instance.
   */ 
  public Object clone()
  {
    // clone builds a new ISWbemPropertySetImpl through the protected IUnknownImpl constructor.
    return new ISWbemPropertySetImpl(this);
  }
}
