package com.renrilin.crypto;

import com.renrilin.io.ReadBuffer;
import com.twmacinta.util.MD5;

/**
 * MD5 of the remaining bytes of ReadBuffers, read in chunks; each update consumes the buffer.
 */
public class ReadBufferMD5 {
	private static final int CHUNK_SIZE = 64 * 1024;

	private final MD5 md5 = new MD5();
	private final byte[] chunk = new byte[CHUNK_SIZE];

	public void update(ReadBuffer buf) {
		while (buf.hasRemaining()) {
			int len = (int) Math.min(chunk.length, buf.remaining());
			buf.get(chunk, 0, len);
			md5.update(chunk, 0, len);
		}
	}

	public byte[] getValue() {
		return md5.getValue();
	}
}
