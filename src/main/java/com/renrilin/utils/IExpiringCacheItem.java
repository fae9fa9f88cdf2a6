package com.renrilin.utils;

/**
 * An ExpiringCache entry that is told when it expires.
 */
public interface IExpiringCacheItem {

	public void expiredEvent();
}
