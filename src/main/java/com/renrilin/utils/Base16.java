/*
 * Encodes each byte as two symbols from a 16-entry table, high nibble first, and decodes by
 * turning each pair of symbols back into their table positions. The default table is the lowercase
 * hex digits, but any 16 strings can be given. getCopy lets a Pool clone an instance, and the
 * clone keeps the same table.
 */
package com.renrilin.utils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Lame (but workable) implementation of base 16.
 * 
 * @see com.renrilin.utils.Base32
 *
 */
public class Base16 implements Pool.Poolable {

    private static final String[] DEFAULT_BASE_TABLE = new String[] {//
    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
    private List baseTable;

    public Base16() {
        this(Base16.DEFAULT_BASE_TABLE);
    }

    public Base16(String[] baseTable) {
        // A table of any other length would make nibble indexes 0-15 miss or leave entries unused,
        // so only exactly 16 entries are accepted.
        if (baseTable.length != 16) {
            throw new RuntimeException("Must provide an array with 16 values.");
        }
        this.baseTable = Arrays.asList(baseTable);
    }

    public Object getCopy() {
        Base16 copy = new Base16();
        // The copy starts with the default table and then takes this instance's list, so a custom
        // table carries over to the clone.
        copy.baseTable = baseTable;
        return copy;
    }

    public String encode(byte[] toEncode) {
        StringBuffer encoded = new StringBuffer();

        int len = toEncode.length;
        for (int i = 0; i < len; i++) {
            byte b = toEncode[i];
            // Masking before shifting keeps the index in 0-15 for negative bytes. For example,
            // (byte) 0xA7 is -89; masked with 0xF0 it gives 0xA0, and shifted right by 4 it gives
            // 10, so the symbol is "a".
            encoded.append(baseTable.get((byte) ((b & 0xF0) >> 4)));
            encoded.append(baseTable.get((byte) (b & 0x0f)));
        }

        return encoded.toString();
    }

    public byte[] decode(String toDecode) {
        // Input must have an even length, since each byte comes from one pair of symbols.
        byte[] decoded = new byte[toDecode.length() / 2];

        char[] chars = toDecode.toCharArray();
        int len = chars.length;
        for (int i = 0; i < len; i += 2) {
            int first = baseTable.indexOf(Character.toString(chars[i])); // high nibble
            int second = baseTable.indexOf(Character.toString(chars[i + 1])); // low nibble
            // Tracing the pair "a7": first is 10 and second is 7, so (10 << 4) | 7 is 167, which
            // is stored as byte -89.
            decoded[i / 2] = (byte) ((first << 4) | second);
        }

        return decoded;
    }

    public static void main(String[] args) {

        // TEST
        Base16 b16 = new Base16(new String[] { "t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h",
                "4", "2" });

        long guid = UniqueId.generateId();
        String result = b16.encode((guid + ":" + 1).getBytes());
        System.out.println(result);

        //  Test using the default bases:
        System.out.println("Running test w/ default Base16...");
        Base16 base16 = new Base16();
        test(base16);

        System.out.println("------------------");

        //  Test using custom bases:
        System.out.println("Running test w/ ** custom ** Base16...");
        base16 = new Base16(new String[] { "t", "m", "s", "p", "b", "q", "w", "v", "k", "j", "l", "7", "u", "h", "4", "2" });
        test(base16);

        System.out.println("--DONE--");

    }

    private static void test(Base16 base16) {
        try {
            // The UTF-8 test string includes multi-byte characters, so the round trip covers bytes
            // with the high bit set.
            String test = "M192910 asdf\u00a9\u20ac";
            byte[] bytes = test.getBytes("UTF-8");
            System.out.println("test=" + test + ", length=" + bytes.length);
            String enc = base16.encode(bytes);
            System.out.println("enc=" + enc);
            byte[] dec = base16.decode(enc);
            for (int i = 0; i < dec.length; i++) {
                System.out.println("[" + i + "]=" + Integer.toBinaryString(dec[i]));
            }
            System.out.println("decoded length=" + dec.length + ", result=" + new String(dec, "UTF-8"));
        } catch (UnsupportedEncodingException ue) {
            ue.printStackTrace();
        }
    }

}
