package com.renrilin.utils;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides a suite of unique stopwatch timers that can be nested. There are two modes. Simple mode, that simply stops and starts or in Nested mode
 * where the timers are tracked by thread and they are purely descriptive.
 */
public class NestedStopwatch implements Serializable {
	private static final long serialVersionUID = -6112752608557916910L;
	private static final Logger log = LoggerFactory.getLogger(NestedStopwatch.class.getName());

	private static enum Mode {
		/** simply makes a start and stop call. Allows for stopping and starting. */
		SIMPLE,
		/** descriptively lists the time lapse for the nesting of different methods */
		NESTED
	};

	private Mode mode = null;
	private long start, stop;
	/**
	 * -1 means still running. getElapsed then reports the live time.
	 */
	private long elapsed = -1;
	/**
	 * One NESTED stopwatch per thread, so the static start and stop calls only see the calling
	 * thread's timers.
	 */
	private static final ThreadLocal<NestedStopwatch> TIMERS = new ThreadLocal<NestedStopwatch>() {
		@Override
		protected NestedStopwatch initialValue() {
			return new NestedStopwatch(Mode.NESTED);
		}
	};
	/**
	 * The innermost running timer, or null when none is running in this thread.
	 */
	private NestedTimer current;
	/**
	 * Top-level timers are keyed by name and restarted on reuse, so their statistics build up.
	 */
	private Map<String, NestedTimer> topLevel = new HashMap<String, NestedTimer>();

	/**
	 * Default creates an instance of a stopwatch
	 */
	public NestedStopwatch() {
		this(Mode.SIMPLE);
	}

	/**
	 * Creates a stopwatch in the given mode; only SIMPLE mode starts it immediately.
	 * 
	 */
	private NestedStopwatch(Mode mode) {
		// Only SIMPLE mode starts at construction. NESTED uses per-timer start times.
		this.mode = mode;
		if (mode == Mode.SIMPLE) {
			this.reset();
		}
	}

	/**
	 * Reset the stopwatch and start it
	 * 
	 * @return the inital/default value of the stopwatch
	 */
	public long reset() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}

		start = System.currentTimeMillis();
		elapsed = -1;
		return elapsed;
	}

	/**
	 * Stops the stop watch
	 * 
	 * @return the total milliseconds lapsed since initialization or reset of the timer.
	 */
	public long stop() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}

		stop = System.currentTimeMillis();
		elapsed = stop - start;
		return elapsed;
	}

	/**
	 * Get the elapsed time
	 * 
	 * @return milleseconds
	 */
	public long getElapsed() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}

		if (elapsed == -1) {
			return System.currentTimeMillis() - start;
		} else {
			return elapsed;
		}
	}

	@Override
	public String toString() {
		// Uses getElapsed, so this throws in NESTED mode.
		return Time.getLoggingElapsedTimeLongString(getElapsed());
	}

	/**
	 * Begins a new timer in the current thread stack.
	 * 
	 * @param name
	 */
	public static void start(String name) {
		NestedStopwatch timer = TIMERS.get();
		// With no running timer this is top level. An existing name is restarted rather than
		// replaced.
		if (timer.current == null) {
			NestedTimer subTimer = timer.topLevel.get(name);
			if (subTimer == null) {
				timer.current = new NestedTimer(name, 0);
				timer.topLevel.put(name, timer.current);
			} else {
				timer.current = subTimer;
				timer.current.restart();
			}
		} else {
			// Nests under the current timer. The same name under the same parent reuses that
			// child.
			timer.current = timer.current.startChild(name);
		}
	}

	/**
	 * Stops the timer with the specified name.
	 * 
	 * @param name
	 */
	public static NestedTimer stop(String name) {
		NestedStopwatch timer = TIMERS.get();
		// Requires a running timer in this thread. A name mismatch only logs a warning, and the
		// current timer is stopped anyway.
		if (!timer.current.getName().equals(name)) {
			String msg = "Error, " + name + " is not the current timer. Stopping: " + timer.current.getName();
			Exception e = new DebugRuntimeException(msg);
			log.warn(msg, e);
		}
		NestedTimer temp = timer.current;
		temp.stop();
		// Moves back to the parent, or to null after a top-level timer stops.
		timer.current = temp.parent;
		return temp;
	}

	/**
	 * Clears all timers
	 */
	public static void clear() {
		NestedStopwatch timer = TIMERS.get();
		// Affects only the calling thread's timers.
		timer.current = null;
		timer.topLevel.clear();
	}

	/**
	 * Print all the different parennt timers seperated by newlines.
	 * 
	 * @return the different parent timers seperated by a newline
	 */
	public static String printTops() {
		StringBuilder str = new StringBuilder();
		NestedStopwatch timer = TIMERS.get();
		for (NestedTimer nt : timer.topLevel.values()) {
			nt.toString(str);
		}
		return str.toString();
	}

	/**
	 * This class represents each individual timer. It keeps track of the duration that it ran and the order in which the timer stack was initialized.
	 */
	public static class NestedTimer {
		private int level;
		private String name;
		private long startTime;
		private long duration = 0;
		private long maxDuration = 0;
		/**
		 * Starts at Long.MAX_VALUE so the first run always sets it.
		 */
		private long minDuration = Long.MAX_VALUE;
		private long runCount = 0;
		private NestedTimer parent;

		public NestedTimer getParent() {
			return parent;
		}

		// create a collection of child timers
		private List<NestedTimer> children = new ArrayList<NestedTimer>();

		/**
		 * Creates the timer with the specified name that this timer should stack.
		 * 
		 * @param name
		 */
		protected NestedTimer(String name, int level) {
			startTime = System.currentTimeMillis();
			this.name = name;
			this.level = level;
		}

		protected void restart() {
			startTime = System.currentTimeMillis();
		}

		/**
		 * Starts a child stop-watch
		 */
		protected NestedTimer startChild(String name) {
			for (NestedTimer child : children) {
				if (child.getName().equals(name)) {
					child.startTime = System.currentTimeMillis();
					return child;
				}
			}
			NestedTimer child = new NestedTimer(name, level + 1);
			children.add(child);
			child.parent = this;
			return child;
		}

		protected void stop() {
			long millis = System.currentTimeMillis() - startTime;

			if (millis > maxDuration) {
				maxDuration = millis;
			}
			if (millis < minDuration) {
				minDuration = millis;
			}
			duration += millis;
			// Zero marks the timer as stopped, as isStopped checks.
			startTime = 0;

			// keep track of how many times the timer has been updated
			runCount++;
		}

		/**
		 * Returns true if this timer has been stopped, false otherwise.
		 * 
		 * @return true is stopped, false otherwise.
		 */
		public boolean isStopped() {
			return startTime == 0;
		}

		/**
		 * Gets how many milliseconds have elapsed since this timer has been running.
		 * 
		 * @return the number of milliseconds
		 */
		public long getElapsed() {
			// Gives the live time only while running with no completed run, for example running 5
			// ms with duration 0 gives 5. After any run it gives the summed duration.
			if (startTime > 0 && duration < 1) {
				return System.currentTimeMillis() - startTime;
			} else {
				return duration;
			}
		}

		/**
		 * returns a string message for this timer
		 * 
		 * @return the message about the timer
		 */
		public String toString() {
			StringBuilder str = new StringBuilder();
			toString(str);
			return str.toString();
		}

		/**
		 * Appends the message representing this timer onto the provided StringBuilder object.
		 * 
		 * @param str
		 *            the string builder object where the message is appended. This is used in a recursive fashion to ease the creation of the message for
		 *            efficiency.
		 */
		public void toString(StringBuilder str) {
			// print indent
			int i = 0;
			// Two spaces per nesting level.
			while (i++ < level) {
				str.append("  ");
			}

			// make the names line up
			String displayName = Formatter.padRight(name, 30);
			// Cut to 30 characters so the columns line up.
			if (displayName.length() > 30) {
				displayName = displayName.substring(0, 30);
			}

			// make the run counts line up.
			String runCountString = Formatter.padLeft(String.valueOf(runCount), 4);

			// print the timer information
			str.append(displayName).append(runCountString);

			if (runCount > 1) {
				// print the average, min and max times
				long avgDuration = duration / runCount;
				str.append(" runs, time: ").append(avgDuration).append("ms (avg)");
				str.append(", max: ").append(maxDuration).append("ms");
				str.append(", min: ").append(minDuration).append("ms\n");
			} else {
				str.append(" run  ").append(duration).append("ms\n");
			}

			for (NestedTimer child : children) {
				child.toString(str);
			}

		}

		public String getName() {
			return name;
		}
	}

	/**
	 * test program.
	 * 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		// test simple test case
		boolean testSimple = false;
		// Set to false, so only the nested test runs.
		if (testSimple) {
			System.out.println();
			int delay1 = 1500;
			System.out.println("starting stop watch and sleeping for " + delay1 + "ms");

			// the constructor immediately starts the watch
			NestedStopwatch stopw = new NestedStopwatch();

			Thread.sleep(delay1);
			System.out.println("Total elapsed time is " + stopw.stop() + "ms"); // stop the watch
			System.out.println("Friendly time is " + stopw);

			//try again
			stopw = new NestedStopwatch();

			System.out.println();
			int delay2 = 4500;
			System.out.println("starting stop watch and sleeping for " + delay2 + "ms");
			Thread.sleep(delay2);
			System.out.println("Total elapsed time is " + stopw.stop() + "ms"); // stop the watch again
			System.out.println("Friendly time is " + stopw);
		}

		// test the NestedStopWatch
		if (!testSimple) {
			int i = 0;
			// Timers are reused across iterations, so op2-1 and op2-2 each reach 50 runs and total
			// reaches 5.
			while (i++ < 5) {
				start("total");
				ThreadUtils.delay(10);

				start("op1");
				ThreadUtils.delay(10);
				stop("op1");

				start("op2");
				ThreadUtils.delay(10);

				int j = 0;
				while (j++ < 10) {
					start("op2-1");
					ThreadUtils.delay(10);
					stop("op2-1");

					start("op2-2");
					ThreadUtils.delay(10);
					stop("op2-2");
				}
				stop("op2");

				System.out.println(stop("total"));
			}
		}
	}
}
