/*
 * Toggles read and write interest, drops connect interest, or cancels one channel's selector
 * registration.
 */
package com.renrilin.nio;

public interface ISelectionKeyProxy {
	void addWriteInterest();

	void removeWriteInterest();

	boolean hasWriteInterest();

	void addReadInterest();

	void removeReadInterest();

	boolean hasReadInterest();

	void removeConnectInterest();

	void cancelKey();
}
