/*
 * Keeps restore jobs keyed by restore id in insertion order, plus an optional requested id that is
 * set only to an id present at that moment. Map access is synchronized on the queue. Observer
 * notification and logging in add and remove run after the lock is released. Removing a job that
 * is not completed marks it canceled.
 */
package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RestoreJobQueue extends Model implements Serializable {
	
	private static final Logger log = LoggerFactory.getLogger(RestoreJobQueue.class.getName());

	private static final long serialVersionUID = -5585551359928346827L;

	/**
	 * Insertion order fixes the order of list(); re-adding an existing id replaces the job but
	 * keeps its original position.
	 */
	private final LinkedHashMap<Long, RestoreJob> items = new LinkedHashMap<Long, RestoreJob>();
	/**
	 * Zero means none requested; being transient, it is zero again after deserialization.
	 */
	private transient long requestedRestoreId = 0;

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}

	public synchronized void clear() {
		items.clear();
		requestedRestoreId = 0;
	}

	public synchronized RestoreJob getRequested() {
		if (requestedRestoreId > 0) {
			return items.get(requestedRestoreId);
		}
		return null;
	}

	public synchronized long getRequestedRestoreId() {
		return requestedRestoreId;
	}

	/**
	 * Ids not in the map are ignored.
	 */
	public synchronized void setRequestedRestoreId(final long requestedRestoreId) {
		// Only change the requested restore if it exists...
		if (items.containsKey(requestedRestoreId)) {
			this.requestedRestoreId = requestedRestoreId;
		}
	}

	public synchronized List<RestoreJob> list() {
		return new ArrayList<RestoreJob>(items.values());
	}

	public void add(final RestoreJob ri) {
		add(ri, true);
	}

	/**
	 * With notify false, observers are skipped but the add is still logged.
	 */
	public void add(final RestoreJob ri, final boolean notify) {
		synchronized (this) {
			items.put(ri.getRestoreId(), ri);
		}
		if (notify) {
			notifyObservers();
		}
		log.info(getClass().getSimpleName() + ".add()=" + ri);
	}

	/**
	 * An unknown id returns null without notifying, yet still clears requestedRestoreId if it
	 * matches.
	 */
	public RestoreJob remove(final long id) {
		RestoreJob ri = null;
		synchronized (this) {
			ri = items.remove(id);
			if (id == requestedRestoreId) {
				requestedRestoreId = 0L;
			}
		}

		if (ri != null) {
			if (!ri.isCompleted()) {
				ri.setCanceled(true);
			}
			log.info(getClass().getSimpleName() + ".remove()=" + ri);
			notifyObservers();
		}

		return ri;
	}

	public synchronized RestoreJob get(final long id) {
		return items.get(id);
	}

	/**
	 * isEmpty and list take the lock separately, so the printed list may differ from the emptiness
	 * check; any error is only logged.
	 */
	public void log() {
		try {
			if (!isEmpty()) {
				for (final RestoreJob ri : list()) {
					log.info(getClass().getSimpleName() + "=" + ri);
				}
			} else {
				log.info(getClass().getSimpleName() + "=EMPTY");
			}
		} catch (Throwable e) {
			log.warn(e.toString(), e);
		}
	}
}
