/*
 * Small thread helpers: sleeping that restores the interrupt flag, timed waits on a monitor,
 * waiting for one console line, and text dumps of every live thread. A dump can include each
 * thread's stack trace, taken from a single Thread.getAllStackTraces snapshot.
 */
package com.renrilin.lang;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

public class ThreadUtils {

	private static final Logger log = LoggerFactory.getLogger(ThreadUtils.class.getName());

	public static void delay(long ms, String msg) {
		log.info("Delaying " + ms + " ms: " + msg);
		delay(ms);
	}

	public static void sleep(long ms) {
		delay(ms);
	}

	public static void delay(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Setting the interrupt flag again lets callers still see the interruption after the
			// sleep ends early.
			Thread.currentThread().interrupt();
		}
	}

	public static void wait(Object monitor, long ms) {
		// Object.wait requires owning the monitor, so the call sits inside synchronized; without
		// it wait throws IllegalMonitorStateException.
		synchronized (monitor) {
			try {
				monitor.wait(ms);
			} catch (InterruptedException e) {
				// The flag is already cleared when InterruptedException is thrown and stays
				// cleared here, so unlike delay the interruption is not passed on to the caller.
				Thread.interrupted();
			}
		}
	}

	/**
	 * Dump threads to the log.
	 */
	public static void logThreads() {
		log.info(" ** THREADS ** " + ThreadUtils.dumpThreads(false));
	}

	/**
	 * Dump threads and their stack traces to the log.
	 */
	public static void logThreadsAndStackTraces() {
		log.info(" ** THREADS AND STACK TRACES ** " + ThreadUtils.dumpThreads(true));
	}

	public static StringBuilder dumpThreads(boolean includeStack) {
		StringBuilder b = new StringBuilder();

		// Create a set of threads as keys with the values being the stack traces.
		Map<Thread, StackTraceElement[]> stacks = Thread.getAllStackTraces();
		Set<Thread> threads = stacks.keySet();

		// Dump threads and, optionally, their stack traces.
		for (Thread t : threads) {
			// Threads and stacks come from the same map, so each trace belongs to the one snapshot
			// taken above.
			StackTraceElement stack[] = stacks.get(t);
			b.append("\n + " + t + ", t.isDaemon = " + t.isDaemon());
			if (includeStack) {
				b.append("\n     Stack:");
				for (StackTraceElement trace : stack) {
					b.append("\n       " + trace);
				}
			}
		}
		return b;
	}

	public static void waitForInput(String s) {
		try {
			log.info("Waiting for input: " + s);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			in.readLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Set<Thread> getThreads() {
		Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
		return map.keySet();
	}

	public static void main(String[] args) {
		Layout42.configureConsoleOnly(Level.DEBUG);
		log.info("threads=" + getThreads());
		ThreadUtils.logThreads();
		ThreadUtils.logThreadsAndStackTraces();
	}
}
