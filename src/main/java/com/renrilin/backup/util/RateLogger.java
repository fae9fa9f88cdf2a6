/*
 * Logs the progress of a counted job, with its throughput and an estimate of time remaining. start
 * records the expected total and the start time. increment adds units after each batch and reads
 * the clock only on every checkIncrement-th call. When more than logSeconds have passed since the
 * last log, it logs again.
 */
package com.renrilin.backup.util;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

public class RateLogger {

	private static final Logger log = LoggerFactory.getLogger(RateLogger.class.getName());

	private int logSeconds;
	private int calls;
	private int checkIncrement;
	private long finalTotal;
	private long totalInc;
	private long time1;
	private long time2;
	private String name;

	public RateLogger(String name, int logSeconds, int checkIncrement) {
		this.name = name;
		this.logSeconds = logSeconds;
		this.checkIncrement = checkIncrement;
	}

	public void start(long totalIncrement) {
		this.time1 = System.currentTimeMillis();
		this.time2 = this.time1;
		this.finalTotal = totalIncrement;
	}

	public void increment(long inc) {
		this.totalInc += inc;
		this.calls++;
		// checkIncrement must be positive; zero makes this modulo throw ArithmeticException.
		if (this.calls % this.checkIncrement == 0) {
			long time3 = System.currentTimeMillis();
			// With logSeconds 10, a log happens once more than 10,000 ms have passed since the
			// previous one.
			if (time3 - this.time2 > this.logSeconds * 1000) {
				log();
				this.time2 = time3;
			}
		}
	}

	public void log() {
		long tdiff = System.currentTimeMillis() - this.time1;
		// The rate is averaged over the whole run; for example, 500 units in 2,000 ms gives 250
		// units/second.
		double rate = this.totalInc / (tdiff / 1000.0);
		double timeleft = 0;
		long numLeft = this.finalTotal - this.totalInc;
		// With finalTotal 1500, the 1000 units left at 250/s give 4.0s remaining; once the total
		// is reached or passed, it stays 0.
		if (numLeft > 0) {
			timeleft = numLeft / rate;
		}
		log.info(this.name + ": " + this.totalInc + "/" + this.finalTotal + " in "
				+ String.format("%.1f", (tdiff / 1000.0)) + "s, " + String.format("%g", rate)
				+ " units/second, " + String.format("%.1f", timeleft) + "s remaining");
	}

}
