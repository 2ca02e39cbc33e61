package com.talmelix.ecid;

/**
 * Process-wide static counters. They start at zero whenever the process restarts.
 */
public class Stats implements Constants {

	public static long sentCount;

	public static long receivedCount;

	public static long errorCount;
	
}
