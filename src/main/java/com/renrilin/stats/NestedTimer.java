package com.renrilin.stats;

import com.renrilin.utils.Formatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class collects ms time stats and allows a programmer to nest timers inside other timers. Every start(name)
 * must be matched by a stop(name) with the same name.
 * 
 * It is thread-local, so timers are not shared between threads. This allows multithreaded code to be measured.
 * 
 */
public class NestedTimer
{
	/**
	 * Each thread lazily gets its own NestedTimer. reset clears its contents but keeps the
	 * instance.
	 */
	private static final ThreadLocal<NestedTimer> TIMERS = new ThreadLocal<NestedTimer>()
	{
		@Override
		protected NestedTimer initialValue()
		{
			return new NestedTimer();
		}
	};

	/**
	 * Start a new timer. If a timer with the same name already exists as a child timer of the current timer (or as a
	 * top level timer when no timer is running), that one is restarted. Otherwise a new one is created.
	 */
	public static void start(String name)
	{
		NestedTimer timer = TIMERS.get();
		// With nothing running, the name is looked up among top-level timers only.
		if (timer.current == null)
		{
			// see if the timer exists at the top level already
			SubTimer subTimer = timer.topLevel.get(name);
			if (subTimer == null)
			{
				// A top-level timer has level 0 and a null parent, so stopping it makes current
				// null again.
				timer.current = new SubTimer(name, 0);
				timer.topLevel.put(name, timer.current);
			} else
			{
				timer.current = subTimer;
				timer.current.restart();
			}
		} else
		{
			// Children are matched by name under the current timer only, so equal names under
			// different parents are separate timers.
			timer.current = timer.current.startChild(name);
		}

	}

	/**
	 * This stops the current timer if the name matches, and then makes the parent the current timer. Of course, you
	 * could have multiple timers with the same name, so you need to stop a time that matches the name you passed to
	 * start().
	 * 
	 * Returns the timer being stopped.
	 * 
	 */
	public static SubTimer stop(String name)
	{
		NestedTimer timer = TIMERS.get();
		// If nothing is running, current is null and this throws NullPointerException.
		if (!timer.current.getName().equals(name)) { throw new IllegalStateException("Error, " + name
				+ " is not the current timer: " + timer.current.getName()); }
		SubTimer temp = timer.current;
		temp.stop();
		timer.current = temp.parent;
		return temp;
	}

	public static void reset()
	{
		NestedTimer timer = TIMERS.get();
		timer.current = null;
		timer.topLevel.clear();
	}

	/**
	 * Subtimers contain the actual timing and run counts.
	 * 
	 */
	public static class SubTimer
	{
		public SubTimer getParent()
		{
			return parent;
		}

		private int level;
		private String name;
		private long startTime;
		private long duration = 0;
		private long maxDuration = 0;
		/**
		 * Starts at Long.MAX_VALUE so the first stop always sets it.
		 */
		private long minDuration = Long.MAX_VALUE;
		private long runCount = 0;
		private SubTimer parent;
		private List<SubTimer> children = new ArrayList<SubTimer>();

		protected SubTimer(String name, int level)
		{
			this.startTime = System.currentTimeMillis();
			this.name = name;
			this.level = level;
		}

		protected void restart()
		{
			this.startTime = System.currentTimeMillis();
		}

		protected SubTimer startChild(String name)
		{
			// see if it exists already
			for (SubTimer child : children)
			{
				if (child.getName().equals(name))
				{
					// restart and return
					child.startTime = System.currentTimeMillis();
					return child;
				}
			}

			// create a new timer and set it to running
			SubTimer child = new SubTimer(name, level + 1);
			children.add(child);
			child.parent = this;
			return child;

		}

		protected void stop()
		{
			long millis = System.currentTimeMillis() - startTime;
			if (millis > maxDuration)
			{
				maxDuration = millis;
			}
			if (millis < minDuration)
			{
				minDuration = millis;
			}
			duration += millis;
			// Zero marks the timer as stopped, which isStopped relies on.
			startTime = 0;
			runCount++;

		}

		public boolean isStopped()
		{
			return startTime == 0;
		}

		public long getElapsed()
		{
			// Until the first stop adds duration, this reports the time running so far. After that
			// it returns only the total of completed runs.
			if (startTime > 0 && duration < 1)
			{
				// return current time if we have a start time and have never stopped
				return System.currentTimeMillis() - startTime;
			}
			return duration;
		}

		@Override
		public String toString()
		{
			StringBuilder str = new StringBuilder();
			this.toString(str);
			return str.toString();
		}

		public void toString(StringBuilder str)
		{
			int i = 0;
			while (i++ < level)
			{
				str.append("  ");
			}
			String displayName = Formatter.padRight(name, 30);
			// Names longer than 30 characters are cut so the run-count column lines up.
			if (displayName.length() > 30)
			{
				displayName = displayName.substring(0, 30);
			}
			String runCountString = Formatter.padLeft(String.valueOf(runCount), 4);
			str.append(displayName).append(runCountString);

			if (runCount > 1)
			{
				// Integer division: 3 runs totalling 10ms report 3ms.
				long avgDuration = duration / runCount;
				str.append(" runs, time: ").append(avgDuration).append("ms (avg)");
				str.append(", max: ").append(maxDuration).append("ms");
				str.append(", min: ").append(minDuration).append("ms\n");

			} else
			{
				str.append(" run  ").append(duration).append("ms\n");
			}

			for (SubTimer child : children)
			{
				child.toString(str);
			}
		}

		public String getName()
		{
			return name;
		}

	}

	/**
	 * A NestedTimer has a map of sub timers.
	 */
	private SubTimer current;
	private Map<String, SubTimer> topLevel = new HashMap<String, SubTimer>();

}
