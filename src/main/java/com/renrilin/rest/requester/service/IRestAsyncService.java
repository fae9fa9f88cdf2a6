package com.renrilin.rest.requester.service;

/**
 * The service that sends REST requests in the background.
 */
public interface IRestAsyncService {

	/** logs the state of the pending requests */
	public void dumpState();
}
