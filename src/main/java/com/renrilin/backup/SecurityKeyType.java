package com.renrilin.backup;

/**
 * How the data key of an archive is protected, weakest first: the order is the upgrade path (a
 * downgrade is refused by ordinal).
 */
public enum SecurityKeyType {
	AccountPassword, PrivatePassword, CustomKey;

	/** One byte id, written into the source identity. */
	public byte id() {
		return (byte) ordinal();
	}
}
