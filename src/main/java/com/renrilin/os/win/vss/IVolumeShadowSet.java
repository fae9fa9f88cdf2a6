package com.renrilin.os.win.vss;

import java.io.IOException;
import java.util.Collection;

/**
 * A set of Volume Shadow Copy snapshots, one per volume, held open while a backup reads from them.
 * The ids of the snapshots made are kept by VolumeShadowService so that a later start can delete
 * leftovers.
 */
public interface IVolumeShadowSet {

	/**
	 * Whether this way of making snapshots works on this computer.
	 */
	boolean isAvailable();

	/**
	 * Makes a snapshot of each volume, such as "C:\".
	 *
	 * @return true if every volume got one
	 */
	boolean open(Collection<String> volumes) throws IOException;

	boolean open(String... volumes) throws IOException;

	boolean isOpen();

	/**
	 * Deletes the snapshots this set made.
	 */
	void close();

	/**
	 * Deletes the snapshots with these ids.
	 */
	void deleteShadowCopies(Collection<String> shadowGuids) throws Exception;
}
