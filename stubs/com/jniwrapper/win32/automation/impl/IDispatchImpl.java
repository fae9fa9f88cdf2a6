// Stands in for the JNIWrapper library's IDispatchImpl: the base of COM automation (IDispatch) wrappers.
package com.jniwrapper.win32.automation.impl;

import com.jniwrapper.win32.automation.IDispatch;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.IUnknown;
import com.jniwrapper.win32.com.impl.IUnknownImpl;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.com.types.ClsCtx;

public class IDispatchImpl extends IUnknownImpl implements IDispatch {

	public IDispatchImpl() {
	}

	protected IDispatchImpl(IUnknownImpl impl) throws ComException {
		super(impl);
	}

	public IDispatchImpl(IUnknown obj) throws ComException {
		super(obj);
	}

	/**
	 * The IUnknownImpl stub throws UnsatisfiedLinkError here; the real class creates the COM
	 * object.
	 */
	public IDispatchImpl(CLSID classId, ClsCtx dwClsContext) throws ComException {
		super(classId, dwClsContext);
	}

	public IDispatchImpl(CLSID classId, IUnknownImpl pUnkOuter, ClsCtx dwClsContext) throws ComException {
		super(classId, pUnkOuter, dwClsContext);
	}
}
