/*
 * Splits one selector's work across four SelectorEngine instances, one each for accept, connect,
 * read and write readiness, each with its own listener. Server channels go only to the accept
 * engine; every other channel is registered with the connect, read and write engines at once, and
 * the three keys are wrapped in a MultiSelectionKeyProxy. Interest changes are routed by testing
 * op bits, and lifecycle calls fan out to all four engines.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.ISelectionKeyProxy;
import com.renrilin.nio.ISelectorEngine;
import com.renrilin.nio.SelectorEngine;
import com.renrilin.nio.SelectorListener;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

/**
 * Supports multiple selectors for a single selection key.
 * 
 */
public class MultiSelectorEngine implements ISelectorEngine {

	private final ISelectorEngine acceptSelectorEngine;
	private final ISelectorEngine connectSelectorEngine;
	private final ISelectorEngine readSelectorEngine;
	private final ISelectorEngine writeSelectorEngine;

	/**
	 * Each engine receives the given name plus a suffix -A, -C, -R or -W; outboundListener serves
	 * the write engine.
	 */
	public MultiSelectorEngine(String name, SelectorListener acceptListener, SelectorListener connectListener,
			SelectorListener readListener, SelectorListener outboundListener) {
		acceptSelectorEngine = new SelectorEngine(acceptListener, name + "-A");
		connectSelectorEngine = new SelectorEngine(connectListener, name + "-C");
		readSelectorEngine = new SelectorEngine(readListener, name + "-R");
		writeSelectorEngine = new SelectorEngine(outboundListener, name + "-W");
	}

	@Override
	public void start() {
		acceptSelectorEngine.start();
		connectSelectorEngine.start();
		readSelectorEngine.start();
		writeSelectorEngine.start();
	}

	@Override
	public void stop() {
		acceptSelectorEngine.stop();
		connectSelectorEngine.stop();
		readSelectorEngine.stop();
		writeSelectorEngine.stop();
	}

	/**
	 * True only while all four engines run, so a single stopped engine makes the whole engine
	 * report stopped.
	 */
	@Override
	public boolean isRunning() {
		return acceptSelectorEngine.isRunning() && connectSelectorEngine.isRunning() && readSelectorEngine.isRunning()
				&& writeSelectorEngine.isRunning();
	}

	/**
	 * Each engine is given only the bits that concern it: with op = OP_READ|OP_WRITE (5) the
	 * connect engine gets 0, the read engine 1 and the write engine 4. A ServerSocketChannel's
	 * proxy comes straight from the accept engine, not from a MultiSelectionKeyProxy.
	 */
	@Override
	public ISelectionKeyProxy registerChannel(SelectableChannel channel, int op, Object attachment) throws IOException {
		if (channel instanceof ServerSocketChannel) {
			return acceptSelectorEngine.registerChannel(channel, getAcceptOp(op), attachment);
		}
		// other channels are registered with the connect, read and write selectors at once
		ISelectionKeyProxy conKey = connectSelectorEngine.registerChannel(channel, getConnectOp(op), attachment);
		// If a later registration throws IOException, earlier registrations stay in place, as
		// nothing here undoes them.
		ISelectionKeyProxy readKey = readSelectorEngine.registerChannel(channel, getReadOp(op), attachment);
		ISelectionKeyProxy writeKey = writeSelectorEngine.registerChannel(channel, getWriteOp(op), attachment);
		return new MultiSelectionKeyProxy(conKey, readKey, writeKey);
	}

	/**
	 * Bits are tested in accept, connect, read, write order, and the whole unmasked op goes to the
	 * first engine whose bit is set, so op 5 reaches only the read engine; an op with none of the
	 * four bits returns false without calling any engine.
	 */
	@Override
	public boolean addInterestOp(SelectionKey key, int op) {
		if (hasAcceptOp(op)) {
			return acceptSelectorEngine.addInterestOp(key, op);
		}
		if (hasConnectOp(op)) {
			return connectSelectorEngine.addInterestOp(key, op);
		}
		if (hasReadOp(op)) {
			return readSelectorEngine.addInterestOp(key, op);
		}
		if (hasWriteOp(op)) {
			return writeSelectorEngine.addInterestOp(key, op);
		}
		return false;
	}

	/**
	 * Routes exactly like addInterestOp, with the same precedence and the same false result when
	 * no known bit is set.
	 */
	@Override
	public boolean removeInterestOp(SelectionKey key, int op) {
		if (hasAcceptOp(op)) {
			return acceptSelectorEngine.removeInterestOp(key, op);
		}
		if (hasConnectOp(op)) {
			return connectSelectorEngine.removeInterestOp(key, op);
		}
		if (hasReadOp(op)) {
			return readSelectorEngine.removeInterestOp(key, op);
		}
		if (hasWriteOp(op)) {
			return writeSelectorEngine.removeInterestOp(key, op);
		}
		return false;
	}

	private static boolean hasReadOp(int op) {
		return ((op & SelectionKey.OP_READ) != 0);
	}

	private static boolean hasAcceptOp(int op) {
		return ((op & SelectionKey.OP_ACCEPT) != 0);
	}

	private static boolean hasConnectOp(int op) {
		return ((op & SelectionKey.OP_CONNECT) != 0);
	}

	private static boolean hasWriteOp(int op) {
		return ((op & SelectionKey.OP_WRITE) != 0);
	}

	/**
	 * Each mask keeps one bit or yields 0: getWriteOp(5) is 4 and getConnectOp(5) is 0.
	 */
	private static int getAcceptOp(int op) {
		return op & SelectionKey.OP_ACCEPT;
	}

	private static int getReadOp(int op) {
		return op & SelectionKey.OP_READ;
	}

	private static int getConnectOp(int op) {
		return op & SelectionKey.OP_CONNECT;
	}

	private static int getWriteOp(int op) {
		return op & SelectionKey.OP_WRITE;
	}

	/**
	 * Prints the SelectionKey constants (read 1, write 4, connect 8, accept 16) and checks the bit
	 * helpers against expected results, printing passed or FAILED for each, without creating any
	 * engine.
	 */
	public static void main(String[] argv) {
		System.out.println("OP_READ=" + SelectionKey.OP_READ);
		System.out.println("OP_WRITE=" + SelectionKey.OP_WRITE);
		System.out.println("OP_CONNECT=" + SelectionKey.OP_CONNECT);
		System.out.println("OP_ACCEPT=" + SelectionKey.OP_ACCEPT);
		// 29 is 16+8+4+1, so every test and mask finds its bit.
		int ops = 29;
		test("hasAccept=", hasAcceptOp(ops), true);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), true);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), SelectionKey.OP_ACCEPT);
		test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
		test("connectOp=", getConnectOp(ops), SelectionKey.OP_CONNECT);
		test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

		System.out.println("\n----\n");
		// 5 is read plus write only.
		ops = 5;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

		System.out.println("\n----\n");
		ops = 4;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), false);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), true);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), 0);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), SelectionKey.OP_WRITE);

		System.out.println("\n----\n");
		ops = 1;
		test("hasAccept=", hasAcceptOp(ops), false);
		test("hasRead=", hasReadOp(ops), true);
		test("hasConnect=", hasConnectOp(ops), false);
		test("hasWrite=", hasWriteOp(ops), false);
		test("acceptOp=", getAcceptOp(ops), 0);
		test("readOp=", getReadOp(ops), SelectionKey.OP_READ);
		test("connectOp=", getConnectOp(ops), 0);
		test("writeOp=", getWriteOp(ops), 0);

	}

	/**
	 * Prints the actual value, not the expected one, beside the verdict.
	 */
	private static void test(String msg, boolean value, boolean expected) {
		System.out.println(msg + value + ": " + ((value == expected) ? "passed" : "FAILED"));
	}

	private static void test(String msg, int value, int expected) {
		System.out.println(msg + value + ": " + ((value == expected) ? "passed" : "FAILED"));
	}

}
