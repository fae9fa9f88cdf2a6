/*
 * Wraps encrypted path bytes in a header that names their cipher, and unwraps them again. build
 * writes a 4-byte marker, a version byte, the cipher code byte and then the payload. extract
 * parses that header through extractStructure and getCipherCode; when any check fails, it treats
 * the whole input as a BLOWFISH_128 payload.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers.CipherCode;

import java.nio.ByteBuffer;

/**
 * This is a structure to hold the encPathBytes with some additional information.
 */
class EncPathBytesHelper {
	
	private static final int MAGIC_NUM = 0xe6f6aaf0;
	private static final byte VERSION = 0x01; 
	/**
	 * Header size: a 4-byte int marker, one version byte and one cipher code byte.
	 */
	static final int STRUCT_FIXED_LEN = 6;
	
	public static final byte[] build(CipherCode cipherCode, byte[] encPathBytes) {
		// The buffer is sized exactly, so array() returns the header plus the payload with no
		// spare bytes; a 10-byte payload gives a 16-byte result.
		ByteBuffer buf = ByteBuffer.allocate(STRUCT_FIXED_LEN + encPathBytes.length);
		buf.putInt(MAGIC_NUM);
		buf.put(VERSION);
		buf.put(cipherCode.getCode());
		buf.put(encPathBytes);
		buf.flip();
		return buf.array();
	}

	/**
	 * If we have a valid structure, then decode it. Otherwise, use legacy types and the whole array as the encPathBytes.
	 */
	public static final EncPathStructureElements extract(byte[] encPathBytesStructure) {
    	EncPathStructureElements structure = extractStructure(encPathBytesStructure);
    	if(structure != null) {
			return structure;
		}else {
			return new EncPathStructureElements(CipherCode.BLOWFISH_128, encPathBytesStructure);
		}
	}

	private static final EncPathStructureElements extractStructure(byte[] encPathBytesStructure) {
		// The comparison is strict, so an input of exactly 6 bytes, even a valid header with an
		// empty payload, falls back to legacy handling.
		if(encPathBytesStructure.length > STRUCT_FIXED_LEN) {
			ByteBuffer buf = ByteBuffer.wrap(encPathBytesStructure);
			int magicNumber = buf.getInt();
			byte version = buf.get();
			byte encType = buf.get();
			if(magicNumber == MAGIC_NUM && version == VERSION) {
				CipherCode cipherCode = getCipherCode(encType);
				if(cipherCode != null) {
					byte[] encPathBytes = new byte[buf.remaining()];
					buf.get(encPathBytes);
					return new EncPathStructureElements(cipherCode, encPathBytes);
				}
			}
		}
		return null;
	}
	
	private static final CipherCode getCipherCode(byte encPathType) {
		try {
			// Any exception from fromCode, such as one for an unknown code, becomes null, which
			// sends extract down the legacy path.
			return CipherCode.fromCode(encPathType);
		}catch(Exception e) {
			return null;
		}
	}
	
	
	static class EncPathStructureElements {
		final CipherCode encPathType;
		final byte[] encPathBytes;
		public EncPathStructureElements(CipherCode encPathType, byte[] encPathBytes) {
			super();
			this.encPathType = encPathType;
			this.encPathBytes = encPathBytes;
		}
	}

}
