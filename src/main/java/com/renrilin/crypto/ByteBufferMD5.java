package com.renrilin.crypto;

import com.twmacinta.util.MD5;

import java.nio.ByteBuffer;

/**
 * MD5 over whole buffers: each update hashes a buffer from 0 to its limit, whatever its position
 * (a mapped file window, or a heap buffer a channel has just filled), and leaves it unchanged.
 */
public class ByteBufferMD5 {
	private final MD5 md5 = new MD5();

	public void update(ByteBuffer buf) {
		ByteBuffer whole = buf.duplicate();
		whole.position(0);
		md5.update(whole);
	}

	public byte[] getValue() {
		return md5.getValue();
	}
}
