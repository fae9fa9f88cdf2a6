package com.renrilin.hash;

import com.renrilin.crypto.MD5Value;
import com.twmacinta.util.MD5;

/**
 * MD5 of a byte array as an MD5Value.
 */
public class MD5Digest {
	public static MD5Value generateChecksum(byte[] bytes) {
		return new MD5Value(MD5.generateChecksum(bytes));
	}
}
