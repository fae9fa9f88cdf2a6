// Stands in for the JNIWrapper library's IUnknownImpl: the base of COM interface wrappers. No COM object can be created or called here: creating one by class id and invokeStandardVirtualMethod fail the way a missing native library does.
package com.jniwrapper.win32.com.impl;

import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;
import com.jniwrapper.win32.com.types.IID;

public class IUnknownImpl extends Parameter implements IUnknown, Cloneable {

	protected static final Pointer PTR_NULL = new Pointer(null, true);

	public IUnknownImpl() {
	}

	protected IUnknownImpl(IUnknownImpl impl) throws ComException {
	}

	public IUnknownImpl(IUnknown obj) throws ComException {
	}

	public IUnknownImpl(CLSID classId, ClsCtx dwClsContext) throws ComException {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public IUnknownImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	public IID getIID() {
		return IID.create("{00000000-0000-0000-C000-000000000046}");
	}

	protected void invokeStandardVirtualMethod(int index, byte callingConvention, Parameter[] parameters)
			throws ComException {
		throw new UnsatisfiedLinkError("JNIWrapper native library is not available");
	}

	@Override
	public Object clone() {
		return new IUnknownImpl(this);
	}
}
