package com.renrilin.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class represents a map with expiration. All put operations are time-stamped. To purge the map, the 'removeExpired' method is used that removes all
 * entries inserted before a certain time. Only the time of initial insertion is kept; on replacement, the old timestamp is kept.
 * 
 * 
 * @param <K>
 *            the key type of the map
 * @param <V>
 *            the value of the map
 */
public class MapQueue<K, V> {
	/**
	 * Internal map where the entrie are stored. Only used in synchronized code blocks.
	 */
	private final Map<K, Pair<Long, V>> map = new LinkedHashMap<K, Pair<Long, V>>();
	/**
	 * this is the monitor used to lock the map when any operation is running. This lock is used in the 'synchronized' code blocks.
	 */
	private final Object[] monitor = new Object[0];
	/**
	 * holds various statistical information about this map.
	 */
	private final Stats stats = new Stats();

	/**
	 * Keeps the original timestamp when the key already exists, so a replaced entry keeps its
	 * place in the expiry order. Returns the previous value, or null when the key was new.
	 */
	public V put(final K k, final V v) {
		synchronized (monitor) {
			final Pair<Long, V> old = map.get(k);
			@SuppressWarnings("hiding")
			final long timestamp = old != null ? old.getOne() : System.currentTimeMillis();
			map.put(k, new Pair<Long, V>(timestamp, v));
			if (old != null) {
				stats.replaced++;
			}
			return old != null ? old.getTwo() : null;
		}
	}

	/**
	 * Counts one removal even when the key is absent.
	 */
	public V remove(final Object k) {
		@SuppressWarnings("hiding")
		final V rv;
		synchronized (monitor) {
			final Pair<Long, V> v = map.remove(k);
			stats.removed++;
			rv = (v == null) ? null : v.getTwo();
		}
		return rv;
	}

	/**
	 * Removes all entries that are older than the specified time (in milliseconds)
	 * 
	 * @param ttlInMs
	 *            TTL in milliseconds
	 * @return the collection of the removed objects
	 */
	public Collection<V> removeExpired(final long ttlInMs) {
		// Entries stamped at or before this cutoff expire. For example, with now=10000 and
		// ttl=5000 the cutoff is 5000: entries at 4000 and 5000 go, and one at 6000 stays.
		final long timestamp = System.currentTimeMillis() - ttlInMs;

		final Collection<V> rv = new ArrayList<V>();
		synchronized (monitor) {
			final Iterator<Pair<Long, V>> it = map.values().iterator();
			while (it.hasNext()) {
				final Pair<Long, V> obj = it.next();

				// Iteration is oldest first, so the first entry newer than the cutoff means no
				// later one can have expired.
				if (obj.getOne() > timestamp) {
					break;
				}
				rv.add(obj.getTwo());
				it.remove();
			}

			stats.removed += rv.size();
		}
		return rv;
	}

	/**
	 * Retrieves the current statistics
	 * 
	 * @return the stats for this MapQueue
	 */
	public Stats getStats() {
		@SuppressWarnings("hiding")
		final Stats s;
		synchronized (monitor) {
			// The copy is a snapshot that later updates won't change. Size is read from the map
			// here and is never counted live.
			s = stats.clone();
			s.size = map.size();
		}
		return s;
	}

	/**
	 * Gets the collected stats and then resets the counters. This is very useful when collecting data over a known timeframe interval between gets of the stats
	 * 
	 * @return the collected stats
	 */
	public Stats getAndResetStats() {
		@SuppressWarnings("hiding")
		final Stats s;
		synchronized (monitor) {
			// Java monitors are reentrant, so the nested lock in getStats is fine. Taking the
			// snapshot and resetting under one lock means no count falls between them.
			s = getStats();
			stats.reset();
		}
		return s;
	}

	/**
	 * Class that represents a moment in time of this <code>MapQueue</code>. Users of this class can only read its information, not change it.
	 */
	public static class Stats {
		/**
		 * Only MapQueue writes these counters, under its monitor. Size stays 0 in the live
		 * instance and is set only on snapshots.
		 */
		private long removed = 0;
		private long replaced = 0;
		private long size = 0;

		/**
		 * Private, so only MapQueue can create instances.
		 */
		private Stats() {
		}

		public long getRemoved() {
			return removed;
		}

		public long getReplaced() {
			return replaced;
		}

		public long getSize() {
			return size;
		}

		private void reset() {
			removed = 0;
			replaced = 0;
			size = 0;
		}

		@Override
		public Stats clone() {
			final Stats s = new Stats();
			s.removed = removed;
			s.replaced = replaced;
			s.size = size;
			return s;
		}

		@Override
		public String toString() {
			return "MapQueue.Stats [removed=" + removed + ", replaced=" + replaced + ", size=" + size + "]";
		}
	}
}
