package com.renrilin.utils;

/**
 * Counts an amount and its rate per second. The rate is taken over each interval; the average is
 * over the last numRatesForAvg intervals.
 */
public class Counter {

	private final long rateInterval;
	private final double[] rates;
	private int numRates;
	private int nextRate;

	private long count;
	private long intervalCount;
	private long intervalStart;
	private double rate;

	public Counter(long rateIntervalMs, int numRatesForAvg) {
		this.rateInterval = rateIntervalMs;
		this.rates = new double[numRatesForAvg];
	}

	public synchronized void add(long amount, long now) {
		roll(now);
		intervalCount += amount;
		count += amount;
	}

	/** the amount counted since the start or the last reset */
	public synchronized long currentCount() {
		return count;
	}

	/** the rate per second of the last full interval */
	public synchronized double getRate() {
		roll(System.currentTimeMillis());
		return rate;
	}

	public synchronized double getAverageRate() {
		roll(System.currentTimeMillis());
		double sum = 0;
		for (int i = 0; i < numRates; i++) {
			sum += rates[i];
		}
		return numRates > 0 ? sum / numRates : 0;
	}

	public synchronized void reset() {
		count = 0;
		intervalCount = 0;
		intervalStart = 0;
		rate = 0;
		numRates = 0;
		nextRate = 0;
	}

	/**
	 * Closes the intervals that have passed; the ones without an add count as rate 0.
	 */
	private void roll(long now) {
		if (intervalStart == 0) {
			intervalStart = now;
			return;
		}
		int closed = 0;
		while (now - intervalStart >= rateInterval && closed <= rates.length) {
			pushRate(intervalCount * 1000.0 / rateInterval);
			intervalCount = 0;
			intervalStart += rateInterval;
			closed++;
		}
		if (now - intervalStart >= rateInterval) {
			intervalStart = now;
		}
	}

	private void pushRate(double r) {
		rate = r;
		if (rates.length == 0) {
			return;
		}
		rates[nextRate] = r;
		nextRate = (nextRate + 1) % rates.length;
		if (numRates < rates.length) {
			numRates++;
		}
	}
}
