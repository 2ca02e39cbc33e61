/*
 * Singleton that keeps named partial wake locks in a map, plus a watchdog task posted 65 seconds
 * after each acquire. The static helpers do nothing until getInstance has been called once with a
 * Context. Locks are not reference counted, so one release frees a key however many times it was
 * acquired, and a released key is dropped from the map.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TraceLog implements Constants {

	private static TraceLog instance = null;

	private PowerManager powerManager = null;
	/**
	 * Map to store WakeLock
	 */
	private HashMap locks;

    private Handler handler;

    /**
     * Posted by scheduleRelease and cancelled once no locks remain or releaseAll runs.
     */
    Runnable releaseTask = new TaskRunnable(this);

	/**
	 * Constructor to generate locks map, powerManager instance and handler
	 */

	private TraceLog(Context context) {
		powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		locks = new HashMap();
        handler = new Handler();
	}

	/**
	 * Returns the singleton, creating it when a context is given
	 */
	public static TraceLog getInstance(Context context) {
		// With a null context and no instance yet, returns null.
		if ((instance == null) && context != null) {
			instance = new TraceLog(context);
		}
		return instance;
	}

	public static void releaseAllStatic() {
		TraceLog manager = getInstance(null);
		if (manager != null) {
			manager.releaseAll();
		}
	}
	public static void acquireStatic(final String key) {
		TraceLog manager = getInstance(null);
		if (manager != null) {
			manager.acquireLock(key);
		}
	}

	public static void releaseStatic(final String key) {
		TraceLog manager = getInstance(null);
		if (manager != null) {
			manager.releaseLock(key);
		}
	}
 	/**
	 * Get or create a wake lock
	 */
	protected PowerManager.WakeLock getLock(final String key, boolean create) {

		PowerManager.WakeLock lock = (PowerManager.WakeLock)locks.get(key);
		if (lock == null && create) {
			// create as needed
			Log.i("WakeLockManager", "Creating WakeLock: " + key);
			lock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, key);
			lock.setReferenceCounted(false);
			locks.put(key, lock);
			}
		return lock;
	}
	/**
	 * release all the locks, if any
	 */
	protected synchronized void releaseAll() {
		Iterator i = locks.entrySet().iterator();
		Log.i("WakeLockManager", "releaseAll: " + (i.hasNext() ? "some pending" : "none pending"));
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			PowerManager.WakeLock lock = (PowerManager.WakeLock)entry.getValue();
			Log.i("WakeLockManager", "Pending WakeLock: " + (String)entry.getKey() + " " + (lock.isHeld() ? "is held" : "is NOT held"));
			if(lock.isHeld()){
				lock.release();
				Log.i("WakeLockManager", "WakeLock: " + (String) entry.getKey() + "RELEASED");
			}
		}
		// Clearing the map leaves no keys, so later releaseLock calls log NOT FOUND until the key
		// is acquired again.
		locks.clear();
		cancelRelease();
	}

	protected synchronized void acquireLock(final String key) {
		PowerManager.WakeLock lock = getLock(key, true);
		// Acquires with no timeout; a repeat acquire for the same key reuses the existing lock and
		// restarts the 65 s timer.
		lock.acquire();
		Log.i("WakeLockManager", "WAKELOCK " + key + " ACQUIRED");
		scheduleRelease();
	}

    protected synchronized void scheduleRelease() {
        // Removing first keeps at most one pending release task, so the delay counts from the
        // latest call.
        handler.removeCallbacks(releaseTask);
        handler.postDelayed(releaseTask, 65000L);
    }

    protected synchronized void cancelRelease() {
        handler.removeCallbacks(releaseTask);
    }

	protected synchronized void releaseLock(final String key) {
		Log.i("WakeLockManager","Release: " + key);
		PowerManager.WakeLock lock = getLock(key, false);
		if (lock != null) {
			if (lock.isHeld()) {
				lock.release();
				Log.i("WakeLockManager", "WAKELOCK " + key + " RELEASED");
			}
			else
				Log.e("WakeLockManager", "WAKELOCK " + key + " NOT HELD");
			// The key is removed even when its lock was not held, so a later acquire creates a
			// fresh lock.
			locks.remove(key);
		}
		else
			Log.e("WakeLockManager", "WAKELOCK " + key + " NOT FOUND");
        // Remaining locks restart the 65 s timer; with none left the pending task is cancelled.
        if (locks.size() > 0) {
            scheduleRelease();
        } else {
            cancelRelease();
        }
	}

}
