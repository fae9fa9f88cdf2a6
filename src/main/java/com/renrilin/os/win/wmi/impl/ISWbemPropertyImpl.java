/*
 * Exposes one WMI property through its COM automation interface: its value, name, whether it is
 * local, its origin, CIM type, qualifiers and whether it is an array. Each getter builds an empty
 * wrapper of the expected type, passes a pointer to it to one virtual-table slot, and returns that
 * wrapper once the native call has written into it. setValue is the only method that sends data
 * in, and it passes the Variant through a constant pointer. ISWbemPropertySetImpl builds empty
 * instances of this class as the targets of its item and add calls.
 */
package com.renrilin.os.win.wmi.impl;

import com.renrilin.os.win.wmi.ISWbemProperty;
import com.renrilin.os.win.wmi.ISWbemQualifierSet;
import com.renrilin.os.win.wmi.WbemCimtypeEnum;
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

public class ISWbemPropertyImpl extends IDispatchImpl implements ISWbemProperty
{
  public static final String INTERFACE_IDENTIFIER = "{1A388F98-D4BA-11D1-8B09-00600806D9B6}";

  /**
   * This is an UUID of the interface. 
   */   
  private static final IID _iid = IID.create(INTERFACE_IDENTIFIER);

  /**
   * Default constructor.
   */
  public ISWbemPropertyImpl()
  {
  }

  /**
   * Creates an instance from another impl instance.
   */
  protected ISWbemPropertyImpl(IUnknownImpl that) throws ComException
  {
    // Used by clone to build a new wrapper from this one.
    super(that);
  }

  public ISWbemPropertyImpl(IUnknown that) throws ComException
  {
    super(that);
  }

  public ISWbemPropertyImpl(CLSID clsid, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, dwClsContext);
  }

  public ISWbemPropertyImpl(CLSID clsid, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException
  {
    super(clsid, pUnkOuter, dwClsContext);
  }

  /**
   * <b>Value</b>
   */   
  public Variant getValue()
      throws ComException
  {
    // A fresh Variant is made on each call, so two reads never share a result object; slot 7 fills
    // it in place.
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
    // The Variant goes through Pointer.Const, which marks it as a read-only input; a null varValue
    // is sent as a null pointer.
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
    
    // Name and origin both come back as BStr out-parameters, filled by slots 9 and 11.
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
    
    // Booleans such as IsLocal and IsArray arrive as VariantBool values written through a pointer,
    // not as Java booleans.
    invokeStandardVirtualMethod(10, (byte)2, new Parameter[]{
      (bIsLocal==null? PTR_NULL : new Pointer(bIsLocal))
      });
    return bIsLocal;
  }  

  /**
   * <b>Origin</b>
   */   
  public BStr getOrigin()
      throws ComException
  {
    BStr strOrigin=new BStr();
    
    invokeStandardVirtualMethod(11, (byte)2, new Parameter[]{
      (strOrigin==null? PTR_NULL : new Pointer(strOrigin))
      });
    return strOrigin;
  }  

  /**
   * <b>CIMType</b>
   */   
  public WbemCimtypeEnum getCIMType()
      throws ComException
  {
    WbemCimtypeEnum iCimType=new WbemCimtypeEnum();
    
    // The empty WbemCimtypeEnum is passed by pointer and holds the CIM type only after slot 12
    // writes it.
    invokeStandardVirtualMethod(12, (byte)2, new Parameter[]{
      (iCimType==null? PTR_NULL : new Pointer(iCimType))
      });
    return iCimType;
  }  

  /**
   * <b>Qualifiers_</b>
   */   
  public ISWbemQualifierSet getQualifiers_()
      throws ComException
  {
    ISWbemQualifierSetImpl objWbemQualifierSet=new ISWbemQualifierSetImpl();
    
    // Qualifiers come back as a new ISWbemQualifierSetImpl that slot 13 fills, so each call
    // returns a separate wrapper.
    invokeStandardVirtualMethod(13, (byte)2, new Parameter[]{
      (objWbemQualifierSet==null? PTR_NULL : new Pointer(objWbemQualifierSet))
      });
    return objWbemQualifierSet;
  }  

  /**
   * <b>IsArray</b>
   */   
  public VariantBool getIsArray()
      throws ComException
  {
    VariantBool bIsArray=new VariantBool();
    
    invokeStandardVirtualMethod(14, (byte)2, new Parameter[]{
      (bIsArray==null? PTR_NULL : new Pointer(bIsArray))
      });
    return bIsArray;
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
    // clone builds a new ISWbemPropertyImpl through the protected IUnknownImpl constructor.
    return new ISWbemPropertyImpl(this);
  }
}
