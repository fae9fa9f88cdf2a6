package com.renrilin.auth;

/**
 * A permission; implemented by the permission enums (see PermissionUtils).
 */
public interface IPermission {

	/** the permission string, prefix and name, that licenses hold */
	public String getValue();

	public String name();

	public String getDescription();
}
