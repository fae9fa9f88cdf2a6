/*
 * Turns a bean into bytes and back by pairing public setX methods with getX or isX getters and
 * handling attributes in order of attribute name. writeObject buffers the values, then emits a
 * null header (a count byte and one byte per null attribute position) followed by the buffer.
 * readObject reads the header first and skips setters at the listed positions. Primitives,
 * wrappers, Date, String and certain arrays get compact encodings, and any other type is a nested
 * bean sharing its parent's stream and header. Getter and setter lists are cached per class in a
 * map guarded by its own lock.
 */
package com.renrilin.io;

import com.renrilin.utils.Utf8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Small, fast, simple object serialization, to be used whenever a small
 * streamlined object I/O is needed. Uses reflection to find methods on an
 * object to get and set.
 */
public class TinySerializer {

	/**
	 * Initial capacity of the write buffers and chunk size for large byte arrays on read; it is
	 * public and writable, so readBytes guards against values below one.
	 */
	public static int BUFFER_SIZE = 8192;

	private static String GET_PREFIX = "get";

	private static String IS_PREFIX = "is";

	private static String SET_PREFIX = "set";

	/**
	 * Keyed by class name plus "get" or "set"; each entry holds that class's getters or setters,
	 * and index i of both arrays names the same attribute. All access synchronizes on the map
	 * itself.
	 */
	private static Map<String, Method[]> METHOD_CACHE = new HashMap<String, Method[]>();

	/**
	 * Runs the full writeObject, so the result starts with the null header; fromByteArray is its
	 * inverse.
	 */
	public static byte[] toByteArray(Object o) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
		writeObject(o, bos);
		return bos.toByteArray();
	}

	/**
	 * Fills the given, already constructed bean in place from bytes made by toByteArray.
	 */
	public static void fromByteArray(Object o, byte[] bytes) throws IOException {
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		readObject(o, bis);
	}

	/**
	 * read parent bean from stream
	 * @param parent Empty bean to be set
	 * @param is Open input stream ready to read from
	 */
	public static Object readObject(Object parent, InputStream is) throws IOException {
		// The stream starts with the null header: one size byte, then one byte per attribute
		// position that was null when written. Like writeObject, a bean with attributes has its
		// own object stream header, even inside another object stream (an array element).
		NullByteHeader header = new NullByteHeader();
		header.read(is);
		return readObject(parent, findSetMethods(parent.getClass()).length > 0 ? new ObjectInputStream(is) : is, header);
	}

	/**
	 * Walks the setters in the same sorted order in which writeObject walked the getters, so a
	 * position on read matches the same position on write. header.counter is shared with nested
	 * beans and advances through their attributes too, so reading must nest exactly as writing
	 * did.
	 */
	private static Object readObject(Object parent, InputStream is, NullByteHeader header) throws IOException {
		Method[] setMethods = findSetMethods(parent.getClass());
		if (setMethods.length > 0) {
			// Constructing an ObjectInputStream consumes a stream header, so the public readObject
			// opens it and nested beans reuse it.
			ObjectInputStream in = (ObjectInputStream)is;
			for (int i = 0; i < setMethods.length; i++) {
				// Only attributes absent from the null header are read; a null one leaves the
				// bean's current value untouched because its setter is never called.
				if (!header.isNull(header.counter)) {
					try {
						readAttribute(parent, setMethods[i], in, header);
					}
					catch (Exception e) {
						// Any failure, including reflection and nested errors, becomes an
						// IOException naming the class and setter; only the cause's stack trace is
						// copied, not the cause itself or its message.
						IOException ioe = new IOException("Unable to read value for " + parent.getClass() + "." + setMethods[i].getName());
						ioe.setStackTrace(e.getStackTrace());
						throw ioe;
					}
				}
				// Advances for null and non-null attributes alike, keeping positions aligned with
				// the writer.
				header.counter++;
			}
		}
		return parent;
	}

	/**
	 * Decodes one attribute by the setter's single parameter type, choosing among the same kinds
	 * as writeAttribute chose from the getter's return type.
	 */
	private static void readAttribute(Object parent, Method m, ObjectInputStream in, NullByteHeader header) throws Exception {
		Class<?>[] params = m.getParameterTypes();
		Class<?> type = params[0];
		Object value = null;
		if (type.isArray()) {
			value = readArray(type, in);
		}
		else if (type.isPrimitive() || isWrapper(type)) {
			value = readPrimitive(type, in);
		}
		else if (type.equals(Date.class)) {
			// Dates travel as their millisecond time value from getTime.
			Date date = new Date();
			date.setTime(in.readLong());
			value = date;
		}
		else if (type.equals(String.class)) {
			value = readString(in);
		}
		else {
			// Any other type is read as a nested bean: its no-argument constructor makes the
			// instance, and it reads from this stream and header without a header of its own.
			value = readObject(type.newInstance(), in, header);
		}
		// value stays null only for kinds that readArray or readPrimitive do not handle; then the
		// setter is skipped.
		if (value != null) {
			m.invoke(parent, value);
		}
	}

	/**
	 * Reads a signed short byte length and then that many bytes, the layout writeString produces;
	 * the writer refuses anything longer than Short.MAX_VALUE bytes.
	 */
	private static String readString(ObjectInputStream in) throws Exception {
		short length = in.readShort();
		byte[] buf = new byte[length];
		in.readFully(buf);
		return Utf8.newString(buf);
	}

	/**
	 * Layouts mirror writeArray: byte[] has an int length, every other kind a short element count
	 * followed by the elements in order.
	 */
	private static Object readArray(Class<?> type, ObjectInputStream in) throws Exception {
		if (type.equals(byte[].class)) {
			int length = in.readInt();
			return readBytes(in, length);
		}
		else if (type.equals(int[].class)) {
			short length = in.readShort();
			int[] buf = new int[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readInt();
			}
			return buf;
		}
		else if (type.equals(short[].class)) {
			short length = in.readShort();
			short[] buf = new short[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readShort();
			}
			return buf;
		}
		else if (type.equals(char[].class)) {
			short length = in.readShort();
			char[] buf = new char[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readChar();
			}
			return buf;
		}
		else if (type.equals(float[].class)) {
			short length = in.readShort();
			float[] buf = new float[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readFloat();
			}
			return buf;
		}
		else if (type.equals(double[].class)) {
			short length = in.readShort();
			double[] buf = new double[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readDouble();
			}
			return buf;
		}
		else if (type.equals(long[].class)) {
			short length = in.readShort();
			long[] buf = new long[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = in.readLong();
			}
			return buf;
		}
		else if (type.equals(String[].class)) {
			short length = in.readShort();
			String[] buf = new String[length];
			for (int i = 0; i < buf.length; i++) {
				buf[i] = readString(in);
			}
			return buf;
		}
		else if (Object[].class.isAssignableFrom(type)) {
			// a short element count, then each element as its own serialized object
			short length = in.readShort();
			// Array.newInstance builds an array of the exact component type, so it is assignable
			// to the setter's array parameter, which a plain Object[] would not be.
			Object[] values = (Object[])Array.newInstance(type.getComponentType(), length);
			for (int i = 0; i < length; i++) {
				// Each element is a full serialized object with its own null header and, when it has
				// attributes, its own object stream header, matching writeArray.
				values[i] = readObject(type.getComponentType().newInstance(), in);
			}
			return values;
		}
		// Array kinds with no branch here, such as boolean[], read nothing and give null;
		// writeArray likewise writes nothing for them.
		return null;
	}

	/**
	 * Rejects negative lengths before allocating. Up to one chunk it reads straight into an
	 * exact-size array; beyond that it reads chunk by chunk into a growing buffer, so a stream
	 * that ends early fails in readFully before an array of the full claimed length exists.
	 * Example with BUFFER_SIZE 8192 and length 20000: reads of 8192, 8192 and 3616 bytes.
	 */
	private static byte[] readBytes(ObjectInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid byte array length: " + length);
		}
		// Clamped to at least one because BUFFER_SIZE can be changed; a zero chunk would make n
		// zero and the loop below would never end.
		int chunkSize = Math.max(BUFFER_SIZE, 1);
		if (length <= chunkSize) {
			byte[] buf = new byte[length];
			in.readFully(buf);
			return buf;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Boxes the value so Method.invoke can pass it to either a primitive or a wrapper parameter;
	 * each branch reads as many bytes as the matching write in writePrimitive.
	 */
	private static Object readPrimitive(Class<?> type, ObjectInputStream in) throws Exception {
		if (type.equals(Integer.TYPE) || type.equals(Integer.class)) {
			return new Integer(in.readInt());
		}
		else if (type.equals(Long.TYPE) || type.equals(Long.class)) {
			return new Long(in.readLong());
		}
		else if (type.equals(Short.TYPE) || type.equals(Short.class)) {
			return new Short(in.readShort());
		}
		else if (type.equals(Float.TYPE) || type.equals(Float.class)) {
			return new Float(in.readFloat());
		}
		else if (type.equals(Double.TYPE) || type.equals(Double.class)) {
			return new Double(in.readDouble());
		}
		else if (type.equals(java.lang.Byte.TYPE) || type.equals(java.lang.Byte.class)) {
			return new java.lang.Byte(in.readByte());
		}
		else if (type.equals(Boolean.TYPE) || type.equals(Boolean.class)) {
			return new Boolean(in.readBoolean());
		}
		else if (type.equals(Character.TYPE) || type.equals(Character.class)) {
			return new Character(in.readChar());
		}
		return null;
	}

	/**
	 * write parent bean to stream
	 * @param parent
	 * @param os
	 */
	public static void writeObject(Object parent, OutputStream os) throws IOException {
		// Attributes go to a memory buffer first because the header must precede them in the
		// output and is complete only once every getter has run.
		NullByteHeader header = new NullByteHeader();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(BUFFER_SIZE);
		writeObject(parent, parent.getClass(), bos, header);
		bos.flush();
		// Output layout: header size byte, null position bytes, then the buffered attribute data.
		header.write(os);
		os.write(bos.toByteArray());
		os.flush();
	}

	/**
	 * type is the class whose getters are walked: the root's own class, or for a nested bean its
	 * getter's declared return type, so getters present only on a subclass of that return type are
	 * not used. An existing ObjectOutputStream is reused, so nested beans add no second stream
	 * header.
	 */
	private static void writeObject(Object parent, Class<?> type, OutputStream os, NullByteHeader header) throws IOException {
		Method[] getMethods = findGetMethods(type);
		if (getMethods.length > 0) {
			ObjectOutputStream out = (os instanceof ObjectOutputStream ? (ObjectOutputStream)os : new ObjectOutputStream(os));
			for (int i = 0; i < getMethods.length; i++) {
				Method m = getMethods[i];
				// Dispatch uses the getter's declared return type rather than the value's runtime
				// class, matching readAttribute, which uses the setter's parameter type.
				type = m.getReturnType();
				try {
					Object value = m.invoke(parent);
					if (value != null) {
						writeAttribute(value, type, out, header);
					}
					else {
						// A null value writes no bytes; only its position is recorded.
						header.addNull(header.counter);
					}
					// ObjectOutputStream buffers data internally; flushing after each attribute
					// pushes it into the underlying buffer before the public writeObject copies
					// that buffer out.
					out.flush();
				}
				catch (Exception e) {
					IOException ioe = new IOException("Unable to write value for " + parent.getClass() + "." + getMethods[i].getName());
					ioe.setStackTrace(e.getStackTrace());
					throw ioe;
				}
				header.counter++;
			}
		}
	}

	/**
	 * Primitive and wrapper types are checked first and arrays second; the kinds do not overlap,
	 * so this order differs from readAttribute's without effect.
	 */
	private static void writeAttribute(Object value, Class<?> type, ObjectOutputStream out, NullByteHeader header) throws Exception {
		if (type.isPrimitive() || isWrapper(type)) {
			writePrimitive(value, out);
		}
		else if (type.isArray()) {
			writeArray(value, out);
		}
		else if (type.equals(Date.class)) {
			out.writeLong(((Date)value).getTime());
		}
		else if (type.equals(String.class)) {
			writeString((String)value, out);
		}
		else {
			// Any other declared type is written as a nested bean into this same stream and
			// header.
			writeObject(value, type, out, header);
		}
	}

	private static boolean isWrapper(Class<?> type) {
		return type.equals(Integer.class) || type.equals(Long.class) || type.equals(Short.class)
				|| type.equals(Float.class) || type.equals(Double.class) || type.equals(java.lang.Byte.class)
				|| type.equals(Boolean.class) || type.equals(Character.class);
	}

	/**
	 * Example: a 5-byte encoding is written as the short 5 followed by those 5 bytes. Longer than
	 * Short.MAX_VALUE bytes is refused because the short prefix would turn negative.
	 */
	private static void writeString(String string, ObjectOutputStream out) throws Exception {
		byte[] bytes = Utf8.getBytes(string);
		if (bytes.length > Short.MAX_VALUE) {
			throw new IOException("String too long: " + bytes.length + " bytes");
		}
		short length = (short)bytes.length;
		out.writeShort(length);
		out.write(bytes);
	}

	/**
	 * Picks the encoding from the runtime wrapper class; Method.invoke already boxes primitive
	 * getter results, so an int getter arrives here as an Integer. A class matching no branch
	 * writes nothing.
	 */
	private static void writePrimitive(Object value, ObjectOutputStream out) throws IOException {
		Class<?> type = value.getClass();

		if (type.equals(Integer.class)) {
			out.writeInt(((Integer)value).intValue());
		}
		else if (type.equals(Short.class)) {
			out.writeShort(((Short)value).shortValue());
		}
		else if (type.equals(java.lang.Byte.class)) {
			out.writeByte(((java.lang.Byte)value).byteValue());
		}
		else if (type.equals(Float.class)) {
			out.writeFloat(((Float)value).floatValue());
		}
		else if (type.equals(Double.class)) {
			out.writeDouble(((Double)value).doubleValue());
		}
		else if (type.equals(Long.class)) {
			out.writeLong(((Long)value).longValue());
		}
		else if (type.equals(Boolean.class)) {
			out.writeBoolean(((Boolean)value).booleanValue());
		}
		else if (type.equals(Character.class)) {
			out.writeChar(((Character)value).charValue());
		}
	}

	/**
	 * Encodes by the runtime array class; String elements use the same short-length-then-bytes
	 * layout as writeString. Each Object[] element goes through the public writeObject, so it
	 * carries its own null header and, when it has getters, its own object stream header.
	 */
	private static void writeArray(Object value, ObjectOutputStream out) throws IOException {
		Class<?> type = value.getClass();
		if (type.equals(String[].class)) {
			String[] values = (String[])value;
			out.writeShort((short)values.length);
			for (String element : values) {
				byte[] bytes = Utf8.getBytes(element);
				out.writeShort((short)bytes.length);
				out.write(bytes);
			}
		}
		else if (type.equals(byte[].class)) {
			byte[] bytes = (byte[])value;
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		else if (type.equals(int[].class)) {
			int[] values = (int[])value;
			out.writeShort((short)values.length);
			for (int element : values) {
				out.writeInt(element);
			}
		}
		else if (type.equals(short[].class)) {
			short[] values = (short[])value;
			out.writeShort((short)values.length);
			for (short element : values) {
				out.writeShort(element);
			}
		}
		else if (type.equals(char[].class)) {
			char[] values = (char[])value;
			out.writeShort((short)values.length);
			for (char element : values) {
				out.writeChar(element);
			}
		}
		else if (type.equals(float[].class)) {
			float[] values = (float[])value;
			out.writeShort((short)values.length);
			for (float element : values) {
				out.writeFloat(element);
			}
		}
		else if (type.equals(double[].class)) {
			double[] values = (double[])value;
			out.writeShort((short)values.length);
			for (double element : values) {
				out.writeDouble(element);
			}
		}
		else if (type.equals(long[].class)) {
			long[] values = (long[])value;
			out.writeShort((short)values.length);
			for (long element : values) {
				out.writeLong(element);
			}
		}
		else if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			out.writeShort((short)values.length);
			for (Object element : values) {
				writeObject(element, out);
			}
		}
	}

	/**
	 * Returns the cached getter array, loading getters and setters together on first use; the lock
	 * is held across loadMethods, which re-enters it.
	 */
	private static Method[] findGetMethods(Class<?> type) {
		Method[] methods;
		String cacheKey = type.getName() + GET_PREFIX;
		synchronized (METHOD_CACHE) {
			if (!METHOD_CACHE.containsKey(cacheKey)) {
				loadMethods(type);
			}
			methods = METHOD_CACHE.get(cacheKey);
		}
		return methods;
	}

	/**
	 * Same as findGetMethods but returns the setter array; one loadMethods call fills both.
	 */
	private static Method[] findSetMethods(Class<?> type) {
		Method[] methods;
		String cacheKey = type.getName() + SET_PREFIX;
		synchronized (METHOD_CACHE) {
			if (!METHOD_CACHE.containsKey(cacheKey)) {
				loadMethods(type);
			}
			methods = METHOD_CACHE.get(cacheKey);
		}
		return methods;
	}

	/**
	 * Keeps a public setX only when a no-argument getX, or failing that isX, exists and returns an
	 * array, a primitive or a Serializable type; a setter without such a getter, or any lookup
	 * error, is left out silently. Both TreeSets sort by attribute name, which makes index i line
	 * up across the two cached arrays.
	 */
	private static void loadMethods(Class<?> type) {
		synchronized (METHOD_CACHE) {
			String cacheKey = type.getName() + SET_PREFIX;
			// Both keys are stored together, so finding the set key means the getter array is
			// cached as well.
			if (METHOD_CACHE.containsKey(cacheKey)) {
				return;
			}
		}
		Method[] methods = type.getMethods();
		TreeSet<Method> getMethods = new TreeSet<Method>(new MethodComparator());
		TreeSet<Method> setMethods = new TreeSet<Method>(new MethodComparator());

		String getCacheKey = type.getName() + GET_PREFIX;
		String setCacheKey = type.getName() + SET_PREFIX;

		// Setters sharing an attribute name compare equal in the TreeSet, so only the first one
		// seen is kept.
		for (Method setMethod : methods) {
			String name = setMethod.getName();
			if (name.startsWith(SET_PREFIX)) {
				String attribute = name.substring(3);
				try {
					Method getMethod = null;
					try {
						getMethod = type.getMethod(GET_PREFIX + attribute);
					}
					catch (NoSuchMethodException me) {
						getMethod = type.getMethod(IS_PREFIX + attribute);
					}
					Class<?> fieldType = getMethod.getReturnType();
					if (fieldType.isArray() || fieldType.isPrimitive() || Serializable.class.isAssignableFrom(fieldType)) {
						getMethods.add(getMethod);							
						setMethods.add(setMethod);
					}
				}
				catch (Exception e) {}
			}
		}

		synchronized (METHOD_CACHE) {
			methods = getMethods.toArray(new Method[getMethods.size()]);
			METHOD_CACHE.put(getCacheKey, methods);
			methods = setMethods.toArray(new Method[setMethods.size()]);
			METHOD_CACHE.put(setCacheKey, methods);
		}
	}

	/**
	 * Orders accessors by name without prefix: two characters are dropped for isX and three
	 * otherwise, so isActive and setActive both give Active, which sorts before Name.
	 */
	private static class MethodComparator implements Comparator<Method> {

		public int compare(Method o1, Method o2) {
			String name1 = o1.getName();
			String name2 = o2.getName();
			name1 = (name1.startsWith(IS_PREFIX)) ? name1.substring(2) : name1.substring(3);
			name2 = (name2.startsWith(IS_PREFIX)) ? name2.substring(2) : name2.substring(3);
			return name1.compareTo(name2);
		}
	}

	/**
	 * Records which attribute positions were null. One instance serves a whole top-level read or
	 * write, and counter is the running position across the bean and its nested beans.
	 */
	static class NullByteHeader {

		int counter = 0;

		byte size = 0;

		byte[] bytes = new byte[0];

		byte[] getBytes() {
			return bytes;
		}

		void write(OutputStream out) throws IOException {
			// size goes out as one byte, then exactly size position bytes.
			out.write(size);
			out.write(bytes);
		}

		void read(InputStream is) throws IOException {
			// read returns -1 at end of stream, and a stored count above 127 turns negative as a
			// byte; both cases reject the stream.
			size = (byte)is.read();
			if (size >= 0) {
				bytes = new byte[size];
				is.read(bytes);
			}
			else {
				throw new IOException("Corrupted Stream!");
			}
		}

		/**
		 * Linear scan over the recorded entries; position is narrowed to a byte the same way
		 * addNull stored it.
		 */
		boolean isNull(int position) {
			final byte val = (byte)position;
			for (byte i = 0; i < size; i++) {
				if (bytes[i] == val) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Grows the array by one and appends the position, copying the earlier entries over.
		 */
		void addNull(int position) {
			size++;
			byte[] newBytes = new byte[size];
			System.arraycopy(bytes, 0, newBytes, 0, size - 1);
			newBytes[size - 1] = (byte)position;
			bytes = newBytes;
		}
	}
}
