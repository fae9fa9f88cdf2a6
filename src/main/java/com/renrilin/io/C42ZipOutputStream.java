package com.renrilin.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * A ZipOutputStream that reports the bytes written to its callback and stops when it is canceled.
 */
public class C42ZipOutputStream extends ZipOutputStream {
	private final IZipCallBack callback;

	public C42ZipOutputStream(OutputStream out, IZipCallBack callback) {
		super(out);
		this.callback = callback;
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (callback != null && callback.isCanceled()) {
			throw new IOException("Zip canceled");
		}
		super.write(b, off, len);
		if (callback != null) {
			callback.zipUpdate(len);
		}
	}
}
