/*
 * Binds one SelectionKey to the engine that registered it and sends every add or remove of
 * interest through that engine, which applies the change under its lock. The has methods bypass
 * the engine and test bits of the key's current interest set directly.
 */
package com.renrilin.nio;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class SelectionKeyProxy implements ISelectionKeyProxy {
	private final ISelectorEngine selectorEngine;
	private final SelectionKey selectionKey;

	public SelectionKeyProxy(ISelectorEngine selectorEngine, SelectionKey selectionKey) {
		this.selectorEngine = selectorEngine;
		this.selectionKey = selectionKey;
	}

	@Override
	public void addWriteInterest() {
		selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_WRITE);
	}

	@Override
	public void removeWriteInterest() {
		selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_WRITE);
	}

	@Override
	public boolean hasReadInterest() {
		return (selectionKey.interestOps() & SelectionKey.OP_READ) != 0;
	}

	@Override
	public void addReadInterest() {
		selectorEngine.addInterestOp(selectionKey, SelectionKey.OP_READ);
	}

	@Override
	public void removeReadInterest() {
		selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_READ);
	}

	@Override
	public boolean hasWriteInterest() {
		return (selectionKey.interestOps() & SelectionKey.OP_WRITE) != 0;
	}

	@Override
	public void removeConnectInterest() {
		selectorEngine.removeInterestOp(selectionKey, SelectionKey.OP_CONNECT);
	}

	@Override
	public void cancelKey() {
		// The selector is read before cancel; the wakeup makes a blocked select return, so the
		// cancelled key is dropped on the next pass.
		Selector selector = selectionKey.selector();
		selectionKey.cancel();
		selector.wakeup();
	}

}
