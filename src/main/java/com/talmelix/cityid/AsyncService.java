/*
 * Runs each start request of a started service on a pooled worker thread. onStartCommand holds the
 * service lock while it takes a worker from obtainWorker, which adds it to activeWorkers, and
 * posts the start id, intent and flags to that worker's handler. Subclasses override handleStart
 * or handleIntent to do the actual work. releaseWorker, given a finished worker, passes it to
 * recycleWorker, which keeps at most five idle workers and marks the rest to quit, and it stops
 * the service once activeWorkers is empty. onDestroy quits every worker, active or idle.
 */
package com.talmelix.cityid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;

/**
 * A service that hands each start request to a worker thread.
 *
 * Workers are kept in an active list while in use. A released worker is
 * returned to an idle list (up to a small limit) so it can be re-used for
 * a later request; otherwise it is shut down. See
 * {@link #releaseWorker(ServiceThread)}.
 */
public abstract class AsyncService extends Service {

	/**
	 * onStartCommand returns this value, and the shown code never assigns it, so it stays 0.
	 */
	private int startMode;

    /**
     * Used as a stack: obtainWorker takes the most recently recycled worker first.
     */
    private ArrayList idleWorkers = new ArrayList();

    /**
     * Only changed under the idleWorkers lock, so every new worker gets a distinct suffix; a
     * service named "X" creates "X[0]", then "X[1]", and so on.
     */
    private int workerIndex = 0;
    private ArrayList activeWorkers = new ArrayList();
    private String serviceName;
    /** Start id of the latest start request, set under the service lock in onStartCommand. */
    private int lastStartId;

    /**
     * Create a new AsyncService with the given name, used to name
     * its worker threads.
     *
     * @param name the service's name.
     */
    public AsyncService(String name) {
        serviceName = name;
    }

    /**
     * Obtains a worker thread, re-using an idle one if available and
     * creating a new one otherwise.
     *
     * @return the worker thread; never null
     */
    protected ServiceThread obtainWorker() {
        ServiceThread result = null;
        synchronized (idleWorkers) {
            int numIdle = idleWorkers.size();
            if (numIdle > 0) {
                result = (ServiceThread)idleWorkers.remove(numIdle-1);
            } else {
                // Worker ids start with 0
                result = new ServiceThread(this, serviceName + "[" + (workerIndex++) + "]");
            }
        }
        // The two list locks are taken one after the other and never nested, here as in
        // recycleWorker and destroyWorkers, so their order cannot deadlock.
        synchronized (activeWorkers) {
            activeWorkers.add(result);
        }
        return result;
    }

    /**
     * Finds an active worker thread by its handler
     *
     * @param handler the thread's handler
     * @return the worker, or null if none found
     */
    protected ServiceThread findWorker(ServiceHandler handler) {
        ServiceThread thread = null;
        synchronized (activeWorkers) {
            // Handlers are compared by identity, and only active workers are searched, so the
            // handler of an idle worker yields null.
            for (int i = activeWorkers.size()-1; i >= 0; i--) {
                ServiceThread t = (ServiceThread)activeWorkers.get(i);
                if (t.handler == handler) {
                    thread = t;
                    break;
                }
            }
        }
        return thread;
    }

    /**
     * Handles an intent. Does nothing by default.
     *
     * @param intent the intent to handle
     */
    protected void handleIntent(Intent intent) {
        // nothing
    }

    /**
     * Handles a start request. By default the intent is passed on to
     * {@link #handleIntent(Intent)}.
     *
     * @param intent the intent to start
     * @param startID the startID for this request, identifies this request
     */
    protected void handleStart(Intent intent, int startID) {
        handleIntent(intent);
    }

    /**
     * Returns the given worker to the idle list or marks it for destruction.
     * This method does not stop the service after the last worker has been released.
     *
     * This method may be called from any thread.
     *
     * @return true if the thread should be destroyed, false if it was returned to the idle list
     */
    protected boolean recycleWorker(ServiceThread thread) {
        boolean destroy = true;
        synchronized (activeWorkers) {
            activeWorkers.remove(thread);
        }
        synchronized (idleWorkers) {
            // Example: with five workers already idle, a sixth release returns true, and the
            // caller must quit that thread.
            int maxIdle = 5;
            if (idleWorkers.size() < maxIdle) {
                destroy = false;
                idleWorkers.add(thread);
            }
        }
        return destroy;
    }

    /**
     * Destroys all worker threads.
     */
    protected void destroyWorkers() {
        synchronized (activeWorkers) {
            for (int i = activeWorkers.size()-1; i >= 0; i--) {
                ServiceThread thread = (ServiceThread)activeWorkers.remove(i);
                thread.quit();
            }
        }
        synchronized(idleWorkers) {
            for (int i = idleWorkers.size()-1; i >= 0; i--) {
                ServiceThread thread = (ServiceThread)idleWorkers.remove(i);
                thread.quit();
            }
        }
    }

    /**
     * Release the given worker, see {@link #recycleWorker(ServiceThread)}.
     * This method stops the service as soon as the last worker has been
     * released, passing the last start id to stopSelf, so a start request
     * that arrived after it keeps the service running.
     *
     * @return true if no active workers remain and the service was stopped
     */
    protected synchronized boolean releaseWorker(ServiceThread thread) {
        boolean stopService = false;
        // A null thread changes nothing and returns false.
        if (thread != null) {
            boolean destroy = recycleWorker(thread);
            synchronized (activeWorkers) {
                // The count check and stopSelf run under the service lock, which onStartCommand
                // also holds, so no new request can take a worker between the count reaching zero
                // and the stop.
                stopService = activeWorkers.size() == 0;
            }
            if (stopService) {
                stopSelf(lastStartId);
            }
            if (destroy) {
                thread.quit();
            }
        }
        return stopService;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Each worker is removed from its list before it is quit, so both lists end up empty.
        destroyWorkers();
    }

    @Override
    public void onStart(Intent intent, int startID) {
        // The legacy start callback is routed through onStartCommand with flags 0, so both entry
        // points use the same worker path.
        onStartCommand(intent, 0, startID);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        synchronized(this) {
            ServiceThread thread = obtainWorker();
            lastStartId = startID;
            // The message comes from the worker's own handler and carries the start id in arg1,
            // the intent in obj and the flags in arg2.
            Message message = thread.handler.obtainMessage(); 
            message.arg1 = startID; 
            message.obj = intent;
            message.arg2 = flags;
            thread.handler.sendMessage(message);
        }
        return startMode;
    } 
 }
