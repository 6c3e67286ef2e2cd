package com.dalvelor.planner.util;

/**
 * Measures the milliseconds since it was made or last reset.
 */
public class ElapsedTimer {

	private long start = System.currentTimeMillis();

	public void reset() {
		start = System.currentTimeMillis();
	}

	public long elapsed() {
		return System.currentTimeMillis() - start;
	}
}
