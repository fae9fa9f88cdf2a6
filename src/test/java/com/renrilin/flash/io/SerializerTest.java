/*
 * Checks that the serializer writes a byte field, a Byte array with a null slot and a Byte inside
 * an Object array as plain JSON numbers. The expected string also shows properties in name order
 * and keys without quotes.
 */
package com.renrilin.flash.io;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SerializerTest {

	public static class ByteBean {
		private byte small = 7;
		/**
		 * The null slot must come out as null, and -2 must keep its sign.
		 */
		private Byte[] values = {Byte.valueOf((byte)1), null, Byte.valueOf((byte)-2)};
		private Object[] mixed = {Byte.valueOf((byte)3), "a"};

		public Object[] getMixed() {
			return mixed;
		}

		public void setMixed(Object[] mixed) {
			this.mixed = mixed;
		}

		public byte getSmall() {
			return small;
		}

		public void setSmall(byte small) {
			this.small = small;
		}

		public Byte[] getValues() {
			return values;
		}

		public void setValues(Byte[] values) {
			this.values = values;
		}
	}

	@Test
	public void bytePropertiesAreWrittenAsNumbers() throws Exception {
		assertEquals("{mixed:[3,\"a\"],small:7,values:[1,null,-2]}", Serializer.getInstance().writeToString(new ByteBean()));
	}
}
