package com.talmelix.ecid;

/**
 * Process-wide static counters. They start at zero whenever the process restarts.
 */
public class Stats implements Constants {

	public static long sentCount;

	public static long receivedCount;

	public static long errorCount;

	/**
	 * Timing marks (System.currentTimeMillis()) shown against App.startTime; App.resetTimers
	 * clears them and 0 means not reached.
	 */
	public static long xmlParsedTime;

	public static long xmlProcessTime;

	public static long pictureUpdatedTime;
	
}
