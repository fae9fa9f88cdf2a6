package com.renrilin.os.metadata;

import com.renrilin.exception.DebugException;
import com.renrilin.io.TinySerializer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.linux.metadata.LinuxMetadataHandler;
import com.renrilin.os.linux.metadata.LinuxMetadataV1;
import com.renrilin.os.mac.metadata.MacMetadataHandler;
import com.renrilin.os.mac.metadata.MacMetadataV1;
import com.renrilin.os.mac.metadata.MacMetadataV2;
import com.renrilin.os.mac.metadata.MacMetadataV3;
import com.renrilin.os.solaris.metadata.SolarisMetadataHandler;
import com.renrilin.os.solaris.metadata.SolarisMetadataV1;
import com.renrilin.os.win.metadata.WindowsMetadataHandler;
import com.renrilin.os.win.metadata.WindowsMetadataV1;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Metadata services finds and instantiates an OS-specific metadata handler (i.e., ways to access the metadata of
 * some file)
 * To add new AMetadata versions:
 * <ul>
 * <li>You must add the class in the {@link MetadataServices} constructor
 * <li>The {@link AMetadata#getMetadataId()} must be set appropriately and be unique
 * </ul>
 */
public class MetadataServices {
	private static final Logger log = LoggerFactory.getLogger(MetadataServices.class.getName());

	/**
	 * The handler we get from the OS.
	 */
	private final IMetadataHandler handler;

	/**
	 * Mapping of type ids to their corresponding metadata class.
	 */
	private final HashMap<Short, Class<?>> types = new HashMap<Short, Class<?>>();

	private static MetadataServices instance;

	/**
	 * Factory: Instantiates an {@link IMetadataHandler} implementation for the current OS. If an OS specific
	 * implementation is not available then it uses the base implementation, i.e., {@link LinuxMetadataHandler}
	 * is chosen.
	 *
	 */
	private MetadataServices() {
		final Os os = SystemProperties.getOs();
		// Any OS not listed falls back to the Linux handler.
		switch (os) {
			case Macintosh:
				handler = new MacMetadataHandler();
				break;
			case Windows:
				handler = new WindowsMetadataHandler();
				break;
			case Solaris:
				handler = new SolarisMetadataHandler();
				break;
			default:
				handler = new LinuxMetadataHandler();
		}

		// Set up list of all IMetadata classes which are allowed to be loaded
		// First, add in all OSs
		addType(new MacMetadataV1());
		addType(new MacMetadataV2());
		addType(new MacMetadataV3());
		addType(new WindowsMetadataV1());
		addType(new LinuxMetadataV1());
		addType(new SolarisMetadataV1());
	}

	private void addType(AMetadata metadata) {
		synchronized (types) {
			final short id = metadata.getMetadataId();
			// A duplicate id throws, which makes getInstance fail, so a clash shows at startup
			// rather than as misread data.
			if (types.containsKey(id)) {
				throw new RuntimeException("Metadata type id already exists when adding metadata=" + metadata + ", id="
					+ id);
			}
			types.put(id, metadata.getClass());
		}
	}

	private Class<?> getType(short metadataId) {
		synchronized (types) {
			return types.get(metadataId);
		}
	}

	public static final synchronized MetadataServices getInstance() {
		// Lazily created singleton. The method is synchronized so only one instance is ever built.
		if (instance == null) instance = new MetadataServices();
		return instance;
	}

	/**
	 * Returns the {@link IMetadataHandler} for the current OS.
	 */
	public IMetadataHandler getHandler() {
		return handler;
	}

	/**
	 * Get the metadata for a specific path.
	 *
	 * @return an AMetadata instance or null if not supported
	 */
	public AMetadata getMetadata(File sourceFile) {
		AMetadata m = null;
		final IMetadataHandler handler = getHandler();
		try {
			m = handler.getMetadata(sourceFile);
		} catch (Exception e) {
			final String msg = "Exception getting metadata for " + sourceFile + ", " + e;
			// The failure is logged and null is returned, the same result as unsupported metadata.
			log.warn(msg, new DebugException(msg, e));
		}
		return m;
	}

	/**
	 * Returns metadata flattened to a byte[]. Returns null if metadata is null or not found for sourceFile.
	 *
	 * @return byte[] or null
	 */
	public byte[] getMetadataBytes(File sourceFile) throws IOException {
		AMetadata m = getMetadata(sourceFile);
		if (m != null) {
			return flattenMetadata(m);
		}
		log.trace("Metadata not found for sourceFile=" + sourceFile);
		return null;
	}

	/**
	 * Flattens a metadata instance into a byte[] which can be passed to this class to be reconstituted.
	 * <p>
	 * Uses TinySerializer.
	 *
	 * @param metadata
	 * @throws IOException
	 */
	public byte[] flattenMetadata(AMetadata metadata) throws IOException {
		byte[] bytes = TinySerializer.toByteArray(metadata);
		// The layout is a two-byte big-endian type id followed by the serialized body. For
		// example, a 10-byte body gives 12 bytes.
		ByteBuffer buff = ByteBuffer.allocate(2 + bytes.length);
		buff.putShort(metadata.getMetadataId());
		buff.put(bytes);
		// array() returns the whole backing array, which is sized exactly, so flip does not change
		// the result.
		buff.flip();
		return buff.array();
	}

	/**
	 * Returns an {@link AMetadata} instance for the specified class id and metadata data.
	 * <p>
	 * Uses TinySerializer.
	 *
	 * @param data The flattened metadata, from {@link #flattenMetadata}
	 * @throws Exception
	 */
	public AMetadata buildMetadata(ByteBuffer data) throws Exception {
		// Get the object id
		final short id = data.getShort();

		// Get the correct class to instantiate for that id, if any
		final Class<?> clazz = getType(id);
		AMetadata metadata = null;

		if (clazz != null) {
			// Instantiate the found class
			metadata = (AMetadata) clazz.newInstance();
			// All remaining bytes are taken as the body, so data must end where the metadata ends.
			final byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			TinySerializer.fromByteArray(metadata, bytes);
		} else {
			log.debug("No AMetadata class found for id=" + id);
		}
		return metadata;
	}
}
