/*
 * Checks that MD5Value compares, hashes and orders by content whatever the hex case, and that a
 * null value travels through a ByteBuffer as the NULL byte pattern. Each nullable read takes one
 * LENGTH-sized slot off the buffer, and a slot holding NULL reads back as null.
 */
package com.renrilin.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MD5ValueTest {

	private static final String ABC_MD5 = "900150983cd24fb0d6963f7d28e17f72";

	@Test
	public void aValueIsItsBytesInLowercaseHexAndComparesByContent() {
		MD5Value a = new MD5Value(ByteArray.fromHex(ABC_MD5));
		// Upper-case hex gives the same bytes, so the two values must be equal, hash alike,
		// compare as 0 and be found in a set through each other.
		MD5Value b = new MD5Value(ByteArray.fromHex(ABC_MD5.toUpperCase()));
		assertEquals(ABC_MD5, a.asHex());
		assertEquals(ABC_MD5, a.toString());
		assertTrue(a.equals(b));
		assertEquals(a.hashCode(), b.hashCode());
		assertEquals(0, a.compareTo(b));
		Set<MD5Value> set = new HashSet<MD5Value>();
		set.add(a);
		assertTrue(set.contains(b));
		assertFalse(a.equals(MD5Value.newMD5Value(MD5Value.NULL)));
	}

	@Test
	public void aNullValueIsWrittenAsNullBytesAndReadBackAsNull() {
		MD5Value value = new MD5Value(ByteArray.fromHex(ABC_MD5));
		// Room for exactly three MD5-sized slots: null, the value, and nullCheck(null).
		ByteBuffer buf = ByteBuffer.allocate(3 * MD5Value.LENGTH);
		buf.put(MD5Value.toNullBytes(null));
		buf.put(MD5Value.toNullBytes(value));
		// nullCheck(null) writes the NULL bytes once more; this third slot is read below without
		// allowNull.
		buf.put(MD5Value.nullCheck(null));
		buf.flip();

		// Reads consume the slots in the order they were written: null first, then the value.
		assertNull(MD5Value.getNullableMD5Bytes(buf));
		assertEquals(value, MD5Value.getNullableMD5Bytes(buf));
		// Without allowNull the NULL bytes come back as they are.
		byte[] raw = MD5Value.getMD5Bytes(buf);
		assertArrayEquals(MD5Value.NULL, raw);
		assertFalse(buf.hasRemaining());

		assertTrue(MD5Value.isNull(null));
		// isNull is true both for a null reference and for a value that holds the NULL bytes.
		assertTrue(MD5Value.isNull(new MD5Value(raw)));
		assertFalse(MD5Value.isNull(value));
		assertNull(MD5Value.newMD5Value(null));
	}
}
