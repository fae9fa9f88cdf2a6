/*
 * Adds block padding and reads it back: addPadding writes n copies of the byte n after the data,
 * and getPaddingLength reads the last byte as n and checks that the last n bytes all equal it.
 * main round-trips lengths 1 to 1024 with a block size of 77.
 */
package com.renrilin.crypto;

public class PKCS5Padding {

	public static final int addPadding(byte []input, int offset, int length, byte blockSize) {
		// For example, length 10 with blockSize 8 gives 8 - 2 = 6, and an exact multiple gets a
		// full block. The array needs room for these bytes after offset+length.
		byte numToAdd = (byte) (blockSize-(length % blockSize));
		for (int i=0; i<numToAdd; i++) {
			input[offset+length+i] = numToAdd;
		}
		return numToAdd;
	}

	/**
	 * 
	 * @param input - input bytes
	 * @param offset - start of the data in input
	 * @param length  - includes the padding. 
	 * @return the padding length
	 */
	public static final int getPaddingLength(byte []input, int offset, int length) throws CryptoException {
		// The mask reads the byte as 0..255.
		int paddingLen = input[offset+length-1] & 0xFF;
		if (paddingLen>length) {
			throw new CryptoException("Invalid PKCS5Padding - paddingLen=" + paddingLen + ", length=" + length);
		}
		
		for (int i=1; i<=paddingLen; i++) {
			if (input[offset+length-i]!=paddingLen) {
				throw new CryptoException("Corrupted PKCS5Padding");
			}
 		}
		return paddingLen;
	}
	
	public static void main(String[] args) throws Exception {
		byte blockSize = 77;
		byte expectedPadding = blockSize;
 		int num = 1024;
 		byte []input = new byte[num+blockSize];
 		
 		for (int length=1; length<=num; length++) {
 			// The expected value drops by one per length and wraps from 0 to blockSize: length 1
 			// expects 76, and length 77 expects 77.
 			expectedPadding--;
 			if (expectedPadding==0) {
 				expectedPadding = blockSize;
 			}
 			int padding = PKCS5Padding.addPadding(input, 0, length, blockSize);
 			int padLen = PKCS5Padding.getPaddingLength(input, 0, length+padding);
 			System.out.println("length=" + length + ", padding=" + padding + ", padLen=" + padLen);
 			if (padding!=expectedPadding) {
 				throw new Exception("padding!=expectedPadding");
 			}
 			if (padding!=padLen) {
				throw new Exception("padding!=padLen");
			}
 		}
	}
}
