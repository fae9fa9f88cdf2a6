package com.renrilin.crypto;

/**
 * Symmetric ciphers a session may use, by the id sent in the handshake (0 is the default setting).
 * AES_NOPAD is for the fixed 16-byte message headers.
 */
public enum SymmetricAlgorithm {
	AES((byte) 0, "AES", "AES/CBC/PKCS5Padding", 16),
	AES_NOPAD((byte) 1, "AES", "AES/CBC/NoPadding", 16);

	private final byte id;
	private final String algorithmName;
	private final String transformation;
	private final int ivParamLen;

	SymmetricAlgorithm(byte id, String algorithmName, String transformation, int ivParamLen) {
		this.id = id;
		this.algorithmName = algorithmName;
		this.transformation = transformation;
		this.ivParamLen = ivParamLen;
	}

	public byte id() {
		return id;
	}

	public String algorithmName() {
		return algorithmName;
	}

	public String transformation() {
		return transformation;
	}

	public int ivParamLen() {
		return ivParamLen;
	}

	public static SymmetricAlgorithm fromId(byte id) {
		for (SymmetricAlgorithm a : values()) {
			if (a.id == id) {
				return a;
			}
		}
		throw new IllegalArgumentException("Unknown symmetric algorithm id=" + id);
	}
}
