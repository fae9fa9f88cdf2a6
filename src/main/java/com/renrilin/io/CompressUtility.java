package com.renrilin.io;

import com.renrilin.utils.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

/**
 * <p>Description: Helper methods for compressing and uncompressing data</p>
 */
public class CompressUtility {
  private static final int BUFFER_SIZE = 16384;
  private static final int GZIP_MAGIC = 0x8b1f;

  /**
   * Returns true if the passed in bytes are gzipped, false otherwise.
   */
  public static boolean isGzip(final byte[] bytes) {
    return ((bytes[0] == (byte)(GZIP_MAGIC)) && (bytes[1] == (byte)(GZIP_MAGIC >> 8)));
  }

  /**
   * Returns true if the passed in bytes are gzipped, false otherwise.
   */
  public static boolean isGzip(final ByteBuffer buf) {
    final int pos = buf.position();
    return ((buf.get(pos) == (byte)(GZIP_MAGIC)) && (buf.get(pos + 1) == (byte)(GZIP_MAGIC >> 8)));
  }

  /**
   * Method uncompress. Uncompresses the given byte array.
   * 
   * @param bytesToDecompress byte[]
   * 
   * @return byte[] the uncompressed bytes
   * 
   * @throws CompressionIOException
   */
  public static byte[] uncompress(final byte[] bytesToDecompress) throws CompressionIOException {
    return uncompress(bytesToDecompress, 0, bytesToDecompress.length);
  }

  /**
   * Method uncompress. Uncompresses the given byte array.
   * 
   * @param bytesToDecompress byte[]
   * 
   * @return byte[] the uncompressed bytes
   * 
   * @throws CompressionIOException
   */
  public static byte[] uncompress(final byte[] bytesToDecompress, final int offset, final int length)
      throws CompressionIOException {
    try {
      final ByteArrayOutputStream baOut = new ByteArrayOutputStream(length << 2);

      final InputStream in = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(bytesToDecompress,
          offset, length)), BUFFER_SIZE);

      // Transfer bytes from the compressed stream to the output buffer
      int b;
      while ((b = in.read()) != -1) {
        baOut.write(b);
      }

      // Close the stream
      in.close();

      return baOut.toByteArray();
    }
    catch (IOException e) {
      throw new CompressionIOException("IOException in uncompress", e);
    }
  }

  /**
   * Method compress. Compresses the given array of bytes.
   * 
   * @param bytesToCompress byte[]
   * 
   * @return byte[] the compressed bytes
   * 
   * @throws CompressionIOException
   */
  public static byte[] compress(final byte[] bytesToCompress) throws CompressionIOException {
    try {
      final ByteArrayOutputStream baOut = new ByteArrayOutputStream(bytesToCompress.length);

      final OutputStream out = new GZIPOutputStream(baOut, BUFFER_SIZE);

      out.write(bytesToCompress);

      out.close();

      return baOut.toByteArray();
    }
    catch (IOException e) {
      throw new CompressionIOException("IOException in compress", e);
    }
  }

  /**
   * Uncompresses the given ByteBuffer using Inflater.
   * 
   * @param bytesToDecompress ByteBuffer containing bytes compressed with Deflater (starting at position and for remaining length).
   * 
   * @return ByteBuffer the uncompressed bytes with the byte array starting at 0 and the ByteBuffer limit set to the end of the inflated contents.
   * 
   * @throws CompressionIOException
   */
  public static ByteBuffer inflate(final ByteBuffer bytesToDecompress) throws CompressionIOException {
    try {
      final Inflater decompresser = new Inflater();
      final int lengthToInflate = bytesToDecompress.remaining();
      decompresser.setInput(bytesToDecompress.array(), bytesToDecompress.position(), lengthToInflate);

      byte[] result = null;
      int rem = 0;
      int resultLength = 0;
      int offset = 0;

      while (!decompresser.finished() && ((rem = decompresser.getRemaining()) > 0 || (result != null && resultLength == result.length))) {
        if (result == null) {
          result = new byte[rem << 2];
          offset = 0;
        }
        else {
          final byte[] old = result;
          offset = old.length;
          result = new byte[offset << 1];
          System.arraycopy(old, 0, result, 0, offset);
        }
        resultLength += decompresser.inflate(result, offset, result.length - offset);
      }
      if (!decompresser.finished()) {
        throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
      }

      decompresser.end();
      return ByteBuffer.wrap(result, 0, resultLength);
    }
    catch (Exception e) {
      throw new CompressionIOException("inflate() Exception! bytesToDecompress=" + bytesToDecompress + ", e=" + e, e);
    }
  }
  
  /**
   * Compresses the given ByteBuffer using Deflater with the default compression level.
   * 
   * @param bytesToCompress ByteBuffer of bytes to compress (starting at position and for remaining length).
   * 
   * @return ByteBuffer the compressed bytes with the byte array starting at 0 and the ByteBuffer limit set to the end of the compressed contents.
   * 
   * @throws CompressionIOException
   */
  public static ByteBuffer deflate(final ByteBuffer bytesToCompress) throws CompressionIOException {
    return deflate(bytesToCompress, Deflater.DEFAULT_COMPRESSION);
  }

  /**
   * Compresses the given ByteBuffer using Deflater with the best speed level.
   * 
   * @param bytesToCompress ByteBuffer of bytes to compress (starting at position and for remaining length).
   * 
   * @return ByteBuffer the compressed bytes with the byte array starting at 0 and the ByteBuffer limit set to the end of the compressed contents.
   * 
   * @throws CompressionIOException
   */
  public static ByteBuffer deflateWithBestSpeed(final ByteBuffer bytesToCompress) throws CompressionIOException {
    return deflate(bytesToCompress, Deflater.BEST_SPEED);
  }

  /**
   * Compresses the given ByteBuffer using Deflater with the best compression level.
   * 
   * @param bytesToCompress ByteBuffer of bytes to compress (starting at position and for remaining length).
   * 
   * @return ByteBuffer the compressed bytes with the byte array starting at 0 and the ByteBuffer limit set to the end of the compressed contents.
   * 
   * @throws CompressionIOException
   */
  public static ByteBuffer deflateWithBestCompression(final ByteBuffer bytesToCompress) throws CompressionIOException {
    return deflate(bytesToCompress, Deflater.BEST_COMPRESSION);
  }

  /**
   * Same as deflateWithBestCompression (zlib format), returning only the compressed bytes.
   */
  public static byte[] compressZlibWithBestCompressionToArray(final ByteBuffer bytesToCompress) throws CompressionIOException {
    final ByteBuffer deflated = deflateWithBestCompression(bytesToCompress);
    final byte[] bytes = new byte[deflated.remaining()];
    deflated.get(bytes);
    return bytes;
  }

  /**
   * Compresses the given ByteBuffer using Deflater with the given compression level.
   * 
   * @param bytesToCompress ByteBuffer of bytes to compress (starting at position and for remaining length).
   * 
   * @return ByteBuffer the compressed bytes with the byte array starting at 0 and the ByteBuffer limit set to the end of the compressed contents.
   * 
   * @throws CompressionIOException
   */
  public static ByteBuffer deflate(final ByteBuffer bytesToCompress, final int level) throws CompressionIOException {
    try {
      final int lengthToDeflate = bytesToCompress.remaining();
      final int outputLength = getDeflateOutputLength(lengthToDeflate);
      final byte[] output = new byte[outputLength];

      final Deflater compresser = new Deflater(level);
      compresser.setInput(bytesToCompress.array(), bytesToCompress.position(), lengthToDeflate);
      compresser.finish();
      final int compressedDataLength = compresser.deflate(output);

      if (!compresser.finished()) {
        throw new Exception("Deflate DID NOT FINISH! " + "lengthToDeflate=" + lengthToDeflate + ", compressedDataLength=" + compressedDataLength);
      }

      compresser.end();

      return ByteBuffer.wrap(output, 0, compressedDataLength);
    }
    catch (Exception e) {
      throw new CompressionIOException("deflate() Exception! bytesToCompress=" + bytesToCompress + ", e=" + e, e);
    }
  }
  
  public static int getDeflateOutputLength(final int lengthToDeflate) {
    final int overflow = Math.max(64, lengthToDeflate >> 5);
    return lengthToDeflate + overflow;
  }  

  /**
   * Method uncompressObject. Uncompresses the given array of bytes and constructs an Object from the uncompressed bytes.
   * 
   * @param bytesToUncompress byte[]
   * 
   * @return Object the uncompressed object
   * 
   * @throws CompressionIOException if an IOException occurs
   * @throws ClassNotFoundException if the embedded Object can't be found
   */
  public static Object uncompressObject(final byte[] bytesToUncompress) throws CompressionIOException, ClassNotFoundException {
    try {
      final ObjectInputStream serIn = new ObjectInputStream(new BufferedInputStream(new GZIPInputStream(
          new ByteArrayInputStream(bytesToUncompress)), BUFFER_SIZE));

      final Object obj = serIn.readObject();

      serIn.close();

      return obj;
    }
    catch (IOException e) {
      throw new CompressionIOException("IOException in uncompressObject", e);
    }
  }

  /**
   * Method compressObject. Compresses the given Object's serialized form into an array of bytes.
   * 
   * @param objectToCompress Object
   * 
   * @return byte[] the compressed bytes
   * 
   * @throws CompressionIOException if an IOException occurs
   */
  public static byte[] compressObject(final Object objectToCompress) throws CompressionIOException {
    try {
      final ByteArrayOutputStream baOut = new ByteArrayOutputStream();

      final ObjectOutputStream serOut = new ObjectOutputStream(new BufferedOutputStream(new GZIPOutputStream(baOut, BUFFER_SIZE)));

      serOut.writeObject(objectToCompress);

      serOut.close();

      return baOut.toByteArray();
    }
    catch (IOException e) {
      throw new CompressionIOException("IOException in compressObject", e);
    }
  }
  
  public static void main(String[] args) {
    try {
      final String test = "Encrypts or decrypts data in a single-part operation, or finishes a multiple-part operation. The data is encrypted or decrypted, depending on how this cipher was initialized. All input.remaining() bytes starting at input.position() are processed. The result is stored in the output buffer. Upon return, the input buffer's position will be equal to its limit; its limit will not have changed. The output buffer's position will have advanced by n, where n is the value returned by this method; the output buffer's limit will not have changed. If output.remaining() bytes are insufficient to hold the result, a ShortBufferException is thrown. In this case, repeat this call with a larger output buffer. Use getOutputSize to determine how big the output buffer should be.";
      final ByteBuffer buf = ByteBuffer.wrap(test.getBytes());
      final Stopwatch st = new Stopwatch();
      ByteBuffer result1 = null;
      ByteBuffer result2 = null;
      for (int i = 0; i < 5000; i++) {
        buf.rewind();
        result1 = deflateWithBestSpeed(buf);
      }
      System.out.println("Deflate w/ new objects - time(ms)=" + st.stop());
      
      st.reset();
      final Deflater compresser = new Deflater(Deflater.BEST_SPEED);
      for (int i = 0; i < 1000; i++) {
        buf.rewind();
        final int outputLen = CompressUtility.getDeflateOutputLength(buf.remaining());
        final byte[] output = new byte[outputLen];
        synchronized (compresser) {
          compresser.reset();
          compresser.setInput(buf.array(), buf.position(), buf.remaining());
          compresser.finish();
          final int compressedDataLength = compresser.deflate(output);
          result2 = ByteBuffer.wrap(output, 0, compressedDataLength);
        }
      }
      System.out.println("Deflate reuse - time(ms)=" + st.stop());
      
      System.out.println("equals=" + result1.equals(result2));
    }
    catch (Exception e) {
    }
  }  
}
