/*
 * Encrypts and decrypts with a TripleDES instance and turns ciphertext into text with Base16,
 * checking each out of its own Pool and checking it back in after use. Strings pass through
 * getBytes and new String with the platform default charset, and objects pass through Serializer.
 * getKey and getId pack an int id with random bytes into an encrypted token and recover the id
 * from it.
 */
package com.renrilin.crypto;

import com.renrilin.io.Serializer;
import com.renrilin.utils.Base16;
import com.renrilin.utils.Pool;

import java.io.IOException;
import java.util.Random;

/**
 * Encrypts and decrypts strings, bytes and objects with a set TripleDES key, encoding results as Base16.
 * It can also encode id values into keys without exposing the value.
 */

public class CryptoUtility
{
	
	private final Pool desPool;
	private final Pool b16Pool;

	public CryptoUtility(byte[] key)
	{
		this(key, (String[])null);
	}

	public CryptoUtility(String key)
	{
		this(key.getBytes(), (String[])null);
	}

	public CryptoUtility(byte[] key, String[] base16Table)
	{
		this.desPool = new Pool(new TripleDES(key));
		// Encoding and decoding use this same Base16, so a token made with a custom table decodes
		// only through a CryptoUtility built with that table.
		this.b16Pool = new Pool(base16Table==null ? new Base16() : new Base16(base16Table));
	}

	/**
	 * Encrypts the id together with three random bytes, so the same id gives a different key each time.
	 */
	public String getKey(int id)
	{
		// Only the low three bytes of rand are kept, and they make repeated keys for one id
		// differ.
		int rand = (new Random()).nextInt();

		// first three bytes random, the last four the id
		byte[] toEnc = new byte[7];
		for (int i = 0; i < 3; i++)
		{
			toEnc[i] = (byte)((rand >> (i * 8)) & 0xFF);
		}

		for (int i = 0; i < 4; i++)
		{
			// The id is stored least significant byte first; for example, id 0x01020304 fills
			// positions 3 to 6 with 04, 03, 02, 01.
			toEnc[3 + i] = (byte)((id >> (i * 8)) & 0xFF);
		}
		return encryptHelper(toEnc);
	}

    public String encrypt(String str)
    {
        return encryptHelper(str.getBytes());
    }

    public String encrypt(byte[] bytes)
    {
        return encryptHelper(bytes);
    }

    public byte[] encryptToBytes(String str)
    {
        return encryptToBytesHelper(str.getBytes());
    }

    public byte[] encryptToBytes(byte[] bytes)
    {
        return encryptToBytesHelper(bytes);
    }

    private String encryptHelper(byte[] toEnc)
	{

		try
		{
			TripleDES tDES = (TripleDES)desPool.checkout();

			byte[] encrypted = tDES.encrypt(toEnc);

			desPool.checkin(tDES);

			Base16 base16 = (Base16)b16Pool.checkout();

			String encVal = base16.encode(encrypted);

			b16Pool.checkin(base16);

			return encVal;
		}
		catch (CryptoException ce)
		{
			throw new RuntimeException("Problem encrypting! - toEnc=" + new String(toEnc), ce);
		}
	}

	private byte[] encryptToBytesHelper(byte[] toEnc)
	{
	    try
	    {
	        TripleDES tDES = (TripleDES)desPool.checkout();

	        byte[] encrypted = tDES.encrypt(toEnc);

	        desPool.checkin(tDES);

	        return encrypted;
	    }
	    catch (CryptoException ce)
	    {
	        throw new RuntimeException("Problem encrypting! - toEnc=" + new String(toEnc), ce);
	    }
	}

	public int getId(String key)
	{
		byte[] decrypted = decryptHelper(key);

		byte[] idInt = new byte[4];

		// Skips the three random bytes and reads only the four id bytes, so decrypted must hold at
		// least seven bytes.
		System.arraycopy(decrypted, 3, idInt, 0, 4);

		int id = 0;
		for (int i = 0; i < 4; i++)
		{
			// Each byte is widened through 0xFFL to drop sign extension, then shifted back to its
			// place, so 04, 03, 02, 01 gives 0x01020304. The compound assignment narrows the sum
			// to int, so a top byte of 0x80 or more yields a negative id.
			id += ((0xFFL & idInt[i]) << (i * 8));
		}
		return id;
	}
	
	public String decrypt(String str)
	{
		return new String(decryptHelper(str));
	}

	public byte[] decryptToBytes(String str)
	{
	    return decryptHelper(str);
	}

    public String decrypt(byte[] bytes)
    {
        return new String(decryptHelper(bytes));
    }

    public byte[] decryptToBytes(byte[] bytes)
    {
        return decryptHelper(bytes);
    }

    private byte[] decryptHelper(String key)
	{
		byte[] decrypted = null;
		Base16 base16 = (Base16)b16Pool.checkout();
		TripleDES tDES = (TripleDES)desPool.checkout();
		boolean retired = false;
		try
		{
			byte[] decoded = base16.decode(key);
			decrypted = tDES.decrypt(decoded);
		}
		catch (CryptoException ce)
		{
			// A TripleDES whose decryption failed is retired instead of checked in, and the flag
			// stops the finally block from also returning it to the pool.
			desPool.retire();
			retired = true;
			throw new RuntimeException("Problem decrypting! - key=" + key, ce);
		}
		finally
		{
			// The Base16 goes back to its pool whether decoding and decryption succeed or not.
			b16Pool.checkin(base16);
			if(!retired)
				desPool.checkin(tDES);
		}

		return decrypted;
	}

    private byte[] decryptHelper(byte[] bytes)
    {
        byte[] decrypted = null;
        TripleDES tDES = (TripleDES)desPool.checkout();
        boolean retired = false;
        try
        {
            decrypted = tDES.decrypt(bytes);
        }
        catch (CryptoException ce)
        {
            desPool.retire();
            retired = true;
            throw new RuntimeException("Problem decrypting! - bytes=" + bytes, ce);
        }
        finally
        {
            if(!retired)
                desPool.checkin(tDES);
        }

        return decrypted;
    }

    public String encryptObject(Object o) throws IOException
    {
        // The serialized bytes are encrypted and Base16-encoded, so decryptObject must receive
        // that same string back.
        byte[] bytes = Serializer.serialize(o);
        return encrypt(bytes);
    }

    public Object decryptObject(String encrypted) throws IOException, ClassNotFoundException
    {
        byte[] bytes = decryptToBytes(encrypted);
        return Serializer.unserialize(bytes);
    }

    public static void main(String[] args)
	{
		// Test code
		if (args.length != 1)
		{
			System.out.println("Usage: java <class> <license id>");
			System.exit(1);
		}
		// Round-trips the id given on the command line through getKey and getId with a fixed key,
		// and throws if the recovered id differs.
		CryptoUtility ku = new CryptoUtility("This is a test key".getBytes());
		int id = Integer.parseInt(args[0]);
		System.out.println("---main(): id=" + id);
		String key = ku.getKey(id);
		System.out.println("---main(): key=" + key);
		int afterId = ku.getId(key);
		System.out.println("---main(): afterId=" + afterId);
		if (id == afterId)
			System.out.println("** SUCCESS!! ** The ids match!");
		else
		    throw new RuntimeException("Uh-oh!");
	}
}
