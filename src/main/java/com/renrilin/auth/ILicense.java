package com.renrilin.auth;

import com.renrilin.protos.IProtobufSerializable;

import java.io.Serializable;
import java.util.List;

/**
 * A license: the permissions granted under a name and key.
 */
public interface ILicense extends IProtobufSerializable, Serializable {

	public boolean isAuthorized(IPermission requiredPermission);

	public String getName();

	public String getKey();

	public List<IPermission> getPermissions();
}
