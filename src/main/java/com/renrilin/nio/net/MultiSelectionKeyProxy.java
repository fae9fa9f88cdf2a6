/*
 * Presents three per-selector key proxies as one: write-interest calls go to the write key,
 * read-interest calls to the read key, and connect removal to the connect key. MultiSelectorEngine
 * builds one for each non-server channel it registers.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;

/**
 * Supports multiple selectors for a single selection key.
 * 
 */
public class MultiSelectionKeyProxy implements ISelectionKeyProxy {
	private final ISelectionKeyProxy connectSelectionKey;
	private final ISelectionKeyProxy readSelectionKey;
	private final ISelectionKeyProxy writeSelectionKey;

	/**
	 * Each argument is the same channel's key in a different selector; none is checked for null.
	 */
	public MultiSelectionKeyProxy(ISelectionKeyProxy connectSelectionKey, ISelectionKeyProxy readSelectionKey,
			ISelectionKeyProxy writeSelectionKey) {
		this.connectSelectionKey = connectSelectionKey;
		this.readSelectionKey = readSelectionKey;
		this.writeSelectionKey = writeSelectionKey;

	}

	@Override
	public void addWriteInterest() {
		writeSelectionKey.addWriteInterest();

	}

	@Override
	public void removeWriteInterest() {
		writeSelectionKey.removeWriteInterest();

	}

	@Override
	public boolean hasWriteInterest() {
		return writeSelectionKey.hasWriteInterest();
	}

	@Override
	public void addReadInterest() {
		readSelectionKey.addReadInterest();

	}

	@Override
	public void removeReadInterest() {
		readSelectionKey.removeReadInterest();
	}

	@Override
	public boolean hasReadInterest() {
		return readSelectionKey.hasReadInterest();
	}

	@Override
	public void removeConnectInterest() {
		connectSelectionKey.removeConnectInterest();

	}

	/**
	 * Cancels all three keys, so the channel leaves every selector it was registered with.
	 */
	@Override
	public void cancelKey() {
		connectSelectionKey.cancelKey();
		readSelectionKey.cancelKey();
		writeSelectionKey.cancelKey();
	}

}
