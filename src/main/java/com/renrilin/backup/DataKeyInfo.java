package com.renrilin.backup;

/**
 * A data key type and what unlocks it (a password or a key), handed to archive maintenance.
 */
public class DataKeyInfo {

	private final SecurityKeyType type;

	private final String info;

	public DataKeyInfo(SecurityKeyType type, String info) {
		this.type = type;
		this.info = info;
	}

	public SecurityKeyType getType() {
		return this.type;
	}

	public String getInfo() {
		return this.info;
	}
}
