/*
 * Holds an RSA public key as X.509-encoded bytes; getPublicKey rebuilds a PublicKey through
 * KeyFactory on every call.
 */
package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * An RSA public key in its X.509 encoding.
 */
public class X509PublicKey extends ByteArray {
	static final long serialVersionUID = -2284163011262453105L;

	public X509PublicKey(byte[] encoded) {
		super(encoded);
	}

	public X509PublicKey(PublicKey publicKey) {
		this(publicKey.getEncoded());
	}

	public PublicKey getPublicKey() {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(array()));
		} catch (Exception e) {
			// Any failure, such as bytes that are not a valid X.509 RSA key, becomes an unchecked
			// RuntimeException carrying the cause.
			throw new RuntimeException("Invalid X509 public key! " + e, e);
		}
	}

	public String getBase64Encoded() {
		return RSAKeyUtility.getBase64Encoded(this);
	}
}
