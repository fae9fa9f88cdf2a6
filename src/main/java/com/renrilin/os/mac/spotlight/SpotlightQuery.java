/*
 * Holds one Spotlight query reference built from a query string, and forwards each operation to
 * the shared Spotlight instance along with that reference. A caller constructs it, runs it with
 * executeQuery or executeQueryWithResults, reads the results, and then calls release so the
 * underlying reference is freed. executeQueryWithResults bundles the usual sequence: run without
 * live updates, disable updates, stop the query, then read back all result paths.
 */
package com.renrilin.os.mac.spotlight;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.List;

/**
 * This is a Spotlight Query object.
 */
public class SpotlightQuery {
	private static final Logger log = LoggerFactory.getLogger(SpotlightQuery.class.getName());

	private Spotlight spotlight;
	private Spotlight.MDQueryRef mdQueryRef;

	/**
	 * Constructor
	 *
	 * @param queryString
	 */
	public SpotlightQuery(String queryString) throws Exception {
		// Any Throwable from getting the singleton or creating the query, errors included, is
		// logged and rethrown as a checked Exception, so callers deal with a single failure type.
		try {
			spotlight = Spotlight.getInstance();

			mdQueryRef = spotlight.createQuery(queryString);
		} catch (Throwable e) {
			log.warn("Failed to create a SpotlightQuery! " + e, e);
			throw new Exception(e);
		}
	}

	public void setSearchScope(String[] pathsWithinScope) {
		spotlight.setSearchScope(mdQueryRef, pathsWithinScope);
	}

	public boolean executeQuery(boolean liveUpdates) {
		return spotlight.executeQuery(mdQueryRef, liveUpdates);
	}

	/**
	 * Returns all the results of spotlight query
	 */
	public List<String> executeQueryWithResults() {
		spotlight.executeQuery(mdQueryRef, false);
		disableUpdates();
		stopQuery();
		return getAllFilePathsFromResults();

	}

	public void stopQuery() {
		spotlight.stopQuery(mdQueryRef);
	}

	public void disableUpdates() {
		spotlight.disableUpdates(mdQueryRef);
	}

	public void enableUpdates() {
		spotlight.enableUpdates(mdQueryRef);
	}

	public boolean isGatheringComplete() {
		return spotlight.isGatheringComplete(mdQueryRef);
	}

	public int getResultCount() {
		return spotlight.getResultCount(mdQueryRef);
	}

	public Spotlight.MDItemRef getResultAtIndex(int index) {
		return spotlight.getResultAtIndex(mdQueryRef, index);
	}

	/**
	 * Returns all the results of the query.
	 */
	public List<String> getAllFilePathsFromResults() {
		return spotlight.getAllFilePathsFromResults(mdQueryRef);
	}

	/**
	 * Releases the underlying query.
	 */
	public void release() {
		spotlight.release(mdQueryRef);
	}
}
