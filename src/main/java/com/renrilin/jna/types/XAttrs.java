/*
 * Holds an ordered list of name/value pairs and converts it to and from one flat byte array. Each
 * pair is written as a 4-byte length, the name bytes, another 4-byte length, then the value bytes,
 * in ByteBuffer's default big-endian order. The byte[] constructor parses that format, and toBytes
 * writes it back out.
 */
package com.renrilin.jna.types;

import com.renrilin.exception.DebugException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class XAttrs {
	private static final Logger log = LoggerFactory.getLogger(XAttrs.class.getName());

	private final ArrayList<XAttr> attrs = new ArrayList<XAttr>();

	public XAttrs() {
	}

	public XAttrs(byte[] bytes) {
		fromBytes(bytes);
	}

	public void add(XAttr attr) {
		attrs.add(attr);
	}

	public ArrayList<XAttr> getAttrs() {
		return attrs;
	}

	public int size() {
		return attrs.size();
	}

	public byte[] toBytes() {
		//
		// calculate size of final byte buffer
		//
		int len = 0;
		for (XAttr attr : attrs) {
			// Each entry takes 8 bytes of length prefixes plus its data, so a 3-byte name with a
			// 5-byte value needs 16 bytes.
			len += 4 + attr.getName().length + 4 + attr.getValue().length;
		}

		//
		// add attributes to byte buffer
		//
		ByteBuffer buf = ByteBuffer.allocate(len);
		for (XAttr attr : attrs) {
			byte[] name = attr.getName();
			byte[] value = attr.getValue();

			buf.putInt(name.length);
			buf.put(name);
			buf.putInt(value.length);
			buf.put(value);
		}
		return buf.array();
	}

	private void fromBytes(byte[] bytes) {
		ByteBuffer buf = ByteBuffer.wrap(bytes);
		while (buf.hasRemaining()) {
			try {
				int nameLen = buf.getInt();
				byte[] name = new byte[nameLen];
				buf.get(name);

				int valueLen = buf.getInt();
				byte[] value = new byte[valueLen];
				buf.get(value);

				attrs.add(new XAttr(name, value));
			} catch (Exception e) {
				// A truncated buffer or a negative length lands here, and parsing stops with a
				// warning while keeping the entries already read.
				DebugException d = new DebugException("Exception build XAttrs " + e, e);
				log.warn(d.getMessage(), d);
				return;
			}
		}

	}

	@Override
	public String toString() {
		return "XAttrs [" + attrs + "]";
	}
}
