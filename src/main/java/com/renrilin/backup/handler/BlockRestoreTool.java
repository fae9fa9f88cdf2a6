package com.renrilin.backup.handler;

import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.blowfishj.BlowfishCBCWithPadding;
import com.renrilin.io.CompressionIOException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.zip.Inflater;

/**
 * Re-uses buffers for Inflate and Decrypt operations in the restore phase so that buffers for inflate and decrypt are
 * only allocated when necessary. These buffers are re-used for every block handed to this tool, so they must not be
 * used concurrently.
 */
public final class BlockRestoreTool {

	private static final Logger log = LoggerFactory.getLogger(BlockRestoreTool.class.getName());

	/**
	 * Minimum size of a local buffer.
	 */
	private static final int DEFAULT_LOCAL_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Inflate Index
	 */
	private static final int INFLATE_INDEX = 0;

	/**
	 * Decrypt Index
	 */
	private static final int DECRYPT_INDEX = 1;

	//
	// Instance Variables
	//

	/**
	 * Array of local buffers.
	 */
	private final ByteBuffer[] buffers = new ByteBuffer[2];

	private final Inflater inflater = new Inflater();

	//
	// Inflate Methods
	//

	/**
	 * Inflates a buffer of data. The data in the input buffer is read directly from its backing array and not copied.
	 * 
	 * The inflated data is written into a local re-usable buffer, which grows as needed.
	 * 
	 * @param input
	 *            The buffer of data to inflate
	 * @return The inflated data in a buffer. The limit is always set to the length of the inflated data.
	 */
	public final ByteBuffer inflate(ByteBuffer input) throws CompressionIOException {
		// The Inflater is shared by every call, so it must be reset, or it would still be finished
		// from the previous block.
		inflater.reset();
		// The input is read through its backing array, so it must be a heap buffer that is not
		// read-only. Its position is never advanced.
		inflater.setInput(input.array(), input.position(), input.remaining());

		ByteBuffer result = null;
		int rem = 0, resultLength = 0;
		int offset = 0;
		try {
			// while not finished, inflate
			while (!inflater.finished() && ((rem = inflater.getRemaining()) > 0 || (result != null && resultLength == result.capacity()))) {
				if (result == null) {
					// allocate 4x the size of the number of bytes remaining in the Inflater for our local storage
					result = getInflateBuffer(rem << 2);
					offset = 0;
				} else {
					// Bytes already inflated fill the whole current buffer. expandBuffer copies
					// them into a buffer twice as large, and inflating resumes at the old
					// capacity. For example, once 1 MiB is full, the next buffer is 2 MiB and
					// writing starts at 1,048,576.
					offset = result.capacity();
					// buffer not big enough, double the size of the buffer
					result = expandInflateBuffer(offset << 1);
				}
				// inflate into the local buffer and accumulate the length of data written into the buffer into resultLength
				resultLength += inflater.inflate(result.array(), offset, result.capacity() - offset);
			}

			// ensure the inflate actually ran correctly
			if (!inflater.finished()) {
				// Empty input also ends up here, because the loop never runs and the Inflater is
				// not finished. The generic Exception is caught below, so every failure leaves
				// this method as a CompressionIOException.
				throw new Exception("Inflate DID NOT FINISH! resultLength=" + resultLength);
			}

			// The position is still 0, because getBuffer cleared the buffer and the Inflater
			// writes into the array without moving the position.
			result.limit(resultLength);

		} catch (Exception e) {
			throw new CompressionIOException("IOException in BackupHandler.inflate - rem=" + rem + ", resultLength=" + resultLength + ", offset=" + offset + ", input=" + input + ", result=" + result + ", " + this, e);
		}

		return result;
	}

	//
	// Decrypt Methods
	//

	/**
	 * Decrypts the given input buffer into a local re-usable buffer. The decrypted buffer is set up for reading (position
	 * reset, limit just after the data written out by the cipher) and then returned.
	 * 
	 * @return a buffer that is set up for read operations of the decrypted data. It is re-used by the next decrypt call,
	 *         so it should be used before any other operations are performed with this tool.
	 * @throws BlowfishCBCWithPadding.InvalidPaddingException
	 *             Thrown if the message is (or at least claims to be) padded incorrectly.
	 */
	public final ByteBuffer decrypt(ICipherPair cipher, ByteBuffer toDecrypt) throws BlowfishCBCWithPadding.InvalidPaddingException, CryptoException {
		final int inputLength = toDecrypt.remaining();

		final int outputSize = cipher.getDecryptOutputSize(inputLength);

		// get a buffer to use
		ByteBuffer output = getDecryptBuffer(outputSize);

		// getDecryptBuffer has just cleared the buffer, so outPos is always 0 and numBytes can be
		// used directly as the limit.
		final int outPos = output.position();
		final int numBytes = cipher.decrypt(toDecrypt, output);

		// Manually flip the buffer: set the position back and the limit to the number of decrypted bytes
		output.position(outPos);
		try {
			// This fails if the cipher reports a negative count or more bytes than the buffer
			// holds. The rethrow adds the sizes involved.
			output.limit(numBytes);
		} catch (RuntimeException ex) {
			throw new RuntimeException("Decrypt output limit Exception! DEBUG INFO: toDecrypt=" + toDecrypt + ", inputLength=" + inputLength + ", outputSize=" + outputSize + ", output=" + output + ", numBytes=" + numBytes, ex);
		}
		// Return the decrypted buffer set up for reading
		return output;

	}

	//
	// Inflate Buffer
	//

	private final ByteBuffer getInflateBuffer(int size) {
		return getBuffer(INFLATE_INDEX, size);
	}

	private final ByteBuffer expandInflateBuffer(int size) {
		return expandBuffer(INFLATE_INDEX, size);
	}

	//
	// Decrypt Buffer
	//

	private final ByteBuffer getDecryptBuffer(int size) {
		return getBuffer(DECRYPT_INDEX, size);
	}

	//
	// Buffer Methods
	//

	private final ByteBuffer getBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		// A buffer is reused while its capacity covers size; otherwise it is replaced, never
		// shrunk. New buffers are at least 1 MiB, so size 40,000 gives 1,048,576.
		if (buf == null || buf.capacity() < size) {
			if (log.isTraceEnabled()) {
				log.trace("Env buffer[" + index + "] " + (buf == null ? "doesn't exist" : "isn't large enough for size=" + size + ", buf=" + buf));
			}
			buf = ByteBuffer.allocate(Math.max(DEFAULT_LOCAL_BUFFER_SIZE, size));
			buffers[index] = buf;
		}
		// clear() only resets position and limit. When the same buffer is kept, its earlier bytes
		// stay in place.
		buf.clear();
		return buf;
	}

	/**
	 * Gets a buffer of at least the given size, copying the contents of the previous buffer if a new one was allocated.
	 */
	private final ByteBuffer expandBuffer(int index, int size) {
		ByteBuffer buf = buffers[index];
		if (buf != null) {
			final ByteBuffer old = buf;
			buf = getBuffer(index, size);
			// The copy is only needed when a new buffer was allocated. old was cleared when it was
			// handed out and filled through its array, so put copies its whole capacity to the
			// start of the new buffer, and the position is restored to where old had it.
			if (old != buf) {
				final int pos = old.position();
				buf.put(old);
				buf.position(pos);
			}
			return buf;
		} else {
			return getBuffer(index, size);
		}
	}

	/**
	 * Releases the inflater's resources.
	 */
	public final void close() {
		// After this the Inflater cannot be used again, so every later inflate call fails.
		this.inflater.end();
	}

}
