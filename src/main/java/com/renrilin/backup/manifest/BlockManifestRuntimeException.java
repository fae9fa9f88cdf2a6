package com.renrilin.backup.manifest;

/**
 * A block manifest found itself in a state it can't go on from.
 */
public class BlockManifestRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -5227446659532981106L;

	public BlockManifestRuntimeException(String message) {
		super(message);
	}
}
