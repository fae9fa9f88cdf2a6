package com.renrilin.crypto;

import java.nio.ByteBuffer;

public interface ICipherPair {

  //ENCRYPT METHODS
  /**
   * Encrypts the input byte buffer (from array offset zero, continue for length of array).
   * @param input the buffer to input
   * @return byte array of the encrypted input
   * @throws CryptoException
   */
  public byte[] encrypt(byte[] input) throws CryptoException;

  /**
   * Encrypts the input byte buffer (up to inputLen).
   * @param input the buffer to input
   * @return byte array of the encrypted input
   * @throws CryptoException
   */
  public byte[] encrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;

  /**
   * Encrypts the input byte buffer and places encrypted output in provided output byte buffer (up to inputLen).
   *
   */
  public int encrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws CryptoException;

  /**
   * Encrypts the input to the output byte buffer.
   */
  public int encrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

  /**
   * Minimum size of the output buffer, given the size of the input buffer
   */
  public int getEncryptOutputSize(int inputLength);

  //DECRYPT METHODS
  /**
   * Decrypts the given input byte buffer (from array offset zero, continue for length of array).
   * @param input the buffer to input
   * @return byte array of the decrypted input
   * @throws CryptoException
   */
  public byte[] decrypt(byte[] input) throws CryptoException;

  /**
   * Decrypts the given input byte buffer (up to inputLen).
   * @param input the buffer to input
   * @return byte array of the decrypted input
   * @throws CryptoException
   */
  public byte[] decrypt(byte[] input, int inputOffset, int inputLen) throws CryptoException;

  /**
   * Decrypts the input byte buffer and places decrypted output in provided output byte buffer (up to inputLen).
   *
   * @throws CryptoException
   */
  public int decrypt(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
      throws CryptoException;

  /**
   * Decrypts the input to the output byte buffer.
   *
   * @throws CryptoException
   */
  public int decrypt(ByteBuffer input, ByteBuffer output) throws CryptoException;

  /**
   * Minimum size of the output buffer, given the size of the input buffer
   */
  public int getDecryptOutputSize(int inputLength);

  public int getKeySizeInBits();

}
