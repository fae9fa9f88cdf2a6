/*
 * Standalone micro-benchmark comparing two ways to fetch a Class: scanning list entries with
 * isAssignableFrom, or getting one by random integer key from a HashMap. main runs doIteration and
 * then doMap, taking each elapsed time from a Stopwatch started after setup, so filling the
 * collections is not timed.
 */
package com.renrilin.messaging.util;

import com.renrilin.utils.Stopwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;

public class SessionFindReceiverAlgorithmTest {
	private static final int numIterations = 100000000;
	/**
	 * With 100,000,000 iterations, this prints ten progress lines per method.
	 */
	private static final int outInterval = 10000000;
	private static final int typesSize = 50;
	/**
	 * Only the first 25 of the 50 list entries are scanned per iteration, giving 2.5 billion
	 * checks in doIteration.
	 */
	private static final int numArraySearches = 25;

	public SessionFindReceiverAlgorithmTest() {	}

	private long doIteration() {
		List<Class> types = new ArrayList<Class>(typesSize);
		for (int i=0; i<typesSize; i++) { types.add(ArrayList.class); }

		Stopwatch sw = new Stopwatch();
		int count = 0;
		for (int i=0; i<numIterations; i++) {
			for (int j=0; j<numArraySearches; j++) {
				Class clazz = types.get(j);
				// Every entry is ArrayList.class, so this check always passes and "Error!" never
				// prints.
				if (!clazz.isAssignableFrom(ArrayList.class)) { System.out.println("Error!"); }
			}
			count++;
			if (count % outInterval == 0) { System.out.println("doIteration:: " + count + "/" + numIterations); }
		}
		return sw.getElapsed();
	}
	
	private long doMap() {
		Map<Integer,Class> types = new HashMap<Integer,Class>();
		for (int i=0; i<typesSize; i++) { types.put(i, ArrayList.class); }

		Stopwatch sw = new Stopwatch();
		int count = 0;
		for (int i=0; i<numIterations; i++) {
			// nextInt(50) returns 0 to 49 and every one of those keys is present, so the lookup
			// never misses. The cost of the random call is counted in doMap's time.
			Class clazz = types.get(RandomUtils.nextInt(typesSize));
			count++;
			if (count % outInterval == 0) { System.out.println("doMap:: " + count + "/" + numIterations + " clazz=" + clazz.getSimpleName()); }
		}
		return sw.getElapsed();
	}
	
	public static void main(String[] args) {
		SessionFindReceiverAlgorithmTest foo = new SessionFindReceiverAlgorithmTest();
		long iterationMs = foo.doIteration();
		long mapMs = foo.doMap();
		System.out.println("doIteration:: elapsed=" + iterationMs +"ms");
		System.out.println("doMap:: elapsed=" + mapMs +"ms");
	}
}
