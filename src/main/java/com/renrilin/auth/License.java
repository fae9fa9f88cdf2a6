package com.renrilin.auth;

import com.renrilin.perm.PermissionUtils;
import com.renrilin.protos.IProtobufSerializable;
import com.renrilin.protos.ProtoException;
import com.renrilin.protos.UtilsMessages;
import com.renrilin.utils.LangUtils;
import com.google.protobuf.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents the rules that constrain what a principal is allowed to do in the program.
 * 
 * It is mutable.
 * 
 * It is used to determine whether a client has access to a particular permission within the backup application.
 */
public class License implements ILicense, IProtobufSerializable {
	private static final long serialVersionUID = -3663573021611479788L;

	/** permission names */
	public interface Permission {
		String SUPERUSER = "SUPERUSER";
	}

	/** this is used as a descriptor only - it has no programmatic significance. */
	private String name;

	/** The key that represents this license. Not used as an authentication parameter. */
	private String key;

	/** reference id of this license */
	private String referenceId;

	/** collection of permissions */
	private final Set<String> permissions = new HashSet<String>();

	/** cache of permissions creation */
	private transient List<IPermission> permsList;

	/**
	 * Creates an empty license.
	 */
	public License() {}

	/**
	 * Constructor. Creates a license with the specified rights.
	 */
	public License(final IPermission... permissions) {
		this.addPermissions(permissions);
	}

	/**
	 * Adds a right to this license.
	 */
	public void addPermissions(final Collection<IPermission> permissions) {
		// This lock guards both the set and the cached list. Every mutation clears the cache
		// inside the same lock, so getPermissions never rebuilds from a half-updated set.
		synchronized (this.permissions) {
			for (final IPermission permission : permissions) {
				// Only the value string is stored, so adding a permission that is already present
				// has no effect.
				this.permissions.add(permission.getValue());
			}
			permsList = null; // force rebuild
		}
	}

	/**
	 * Adds a right to this license.
	 */
	public void addPermissions(final IPermission... permissions) {
		synchronized (this.permissions) {
			for (final IPermission perm : permissions) {
				this.permissions.add(perm.getValue());
			}
			permsList = null; // force rebuild
		}
	}

	/**
	 * Removes permissions from the license.
	 */
	public void removePermissions(final IPermission... permissions) {
		synchronized (this.permissions) {
			for (final IPermission perm : permissions) {
				this.permissions.remove(perm.getValue());
			}
			permsList = null; // force rebuild
		}
	}

	/**
	 * @see com.renrilin.auth.ILicense#isAuthorized(com.renrilin.auth.IPermission)
	 */
	@Override
	public boolean isAuthorized(final IPermission requiredPermission) {
		return PermissionUtils.isAuthorized(requiredPermission, getPermissions());
	}

	/**
	 * Gets the collection of permissions.
	 */
	public List<IPermission> getPermissions() {
		synchronized (permissions) {
			if (permsList == null) {
				permsList = new ArrayList<IPermission>();
				for (final String s : permissions) {
					// Names PermissionUtils cannot resolve are left out of the list but stay in
					// the set, so toProtobuf and toStringPermissions still include them.
					final IPermission perm = PermissionUtils.getPermission(s);
					if (perm != null) {
						permsList.add(perm);
					}
				}
			}
			// The cached list itself is returned and shared by all callers. Later changes build a
			// new list on the next call instead of altering this one.
			return permsList;
		}
	}

	/**
	 * @see com.renrilin.auth.ILicense#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Sets the name associated with this license.
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @see com.renrilin.auth.ILicense#getKey()
	 */
	@Override
	public String getKey() {
		return key;
	}

	/**
	 * Sets the key that represents this license.
	 */
	public void setKey(final String key) {
		this.key = key;
	}

	/**
	 * Gets the reference id of this license
	 */
	protected String getReferenceId() {
		return referenceId;
	}

	/**
	 * Sets the reference id of this license
	 */
	protected void setReferenceId(final String referenceId) {
		this.referenceId = referenceId;
	}

	/**
	 * Gets the permissions as a String. Option is supplied in case subclass wishes to use a different implementation,
	 * eg. override to get encrypted permissions
	 */
	protected String toStringPermissions() {
		synchronized (permissions) {
			// HashSet iteration order is unspecified, so the order of names in this text can vary.
			return String.valueOf(permissions);
		}
	}

	/**
	 * Diagnostic toString
	 */
	@Override
	public final String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(LangUtils.getClassShortName(this.getClass())).append("@").append(this.hashCode()).append("[ ");
		tos(buffer);
		buffer.append(" ]");
		return buffer.toString();
	}

	/**
	 * Builds the core of the toString data - made for overriding
	 */
	protected void tos(final StringBuffer buffer) {

		final String refId = getReferenceId();
		// "na" stands in for a missing reference id.
		buffer.append(refId != null ? refId : "na");
		if (LangUtils.hasValue(getKey())) {
			if (!"0000000000000000".equals(getKey())) {
				buffer.append(", key=" + key);
			}
		}
		buffer.append(", permissions=" + toStringPermissions());
	}

	@Override
	public Message toProtobuf() {

		final UtilsMessages.License.Builder builder = UtilsMessages.License.newBuilder();
		builder.setLicenseType(UtilsMessages.LicenseType.LICENSE);

		if (key != null) {
			builder.setKey(key);
		}

		if (name != null) {
			builder.setName(name);
		}

		if (referenceId != null) {
			builder.setReferenceId(referenceId);
		}

		if (permissions != null) {
			// The raw stored names are written, not the resolved permissions list.
			builder.addAllPermissions(permissions);
		}

		return builder.build();
	}

	@Override
	public void fromProtobuf(final Message message) throws ProtoException {
		// A null message fails the instanceof test too; the null check only makes that explicit.
		if (message == null || !(message instanceof UtilsMessages.License)) {
			throw new ProtoException("Could not deserialize " + this.getClass().getCanonicalName() + " . The incoming protobuf message is invalid.");
		}

		final UtilsMessages.License incomingLicense = (UtilsMessages.License) message;

		// Fields missing from the message keep their current values, so this merges into the
		// existing state rather than replacing it.
		if (incomingLicense.hasKey()) {
			key = incomingLicense.getKey();
		}

		if (incomingLicense.hasName()) {
			name = incomingLicense.getName();
		}

		if (incomingLicense.hasReferenceId()) {
			referenceId = incomingLicense.getReferenceId();
		}

		// An empty permissions list leaves the current set untouched, so a message cannot clear
		// all permissions.
		if (incomingLicense.getPermissionsCount() > 0) {
			this.permissions.clear();
			for (final String p : incomingLicense.getPermissionsList()) {
				this.permissions.add(p);
			}
		}

	}
}
