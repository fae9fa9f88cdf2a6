package com.ixlatra.service;

import com.renrilin.logging.SystemOut;

import org.apache.log4j.Level;

/**
 * Entry point for the Java Service Wrapper. Both methods only log and then delegate to CPService.
 */
public class LorbeTecService {
	// the Java Service Wrapper expects these 2 method calls for stop() and main()

	public static void stop() {
		SystemOut.log( Level.INFO, LorbeTecService.class, "stop", "LorbeTecService wrapper stop() called" );
		CPService.stop();
	}

	public static void main(String[] args) {
		SystemOut.log( Level.INFO, LorbeTecService.class, "main", "LorbeTecService wrapper main() called" );
		CPService.main(args);
	}
}
