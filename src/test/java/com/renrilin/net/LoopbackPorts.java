package com.renrilin.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** Loopback ports for the tests: a free one, and waiting until one opens. */
public final class LoopbackPorts {

	private LoopbackPorts() {
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Waits up to two minutes; "what" names the port in the failure. */
	public static void waitForPort(int port, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		throw new AssertionError(what + " " + port + " never opened");
	}
}
