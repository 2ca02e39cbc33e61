/*
 * Serves as the base for started services that hand each start request to a pooled Worker.
 * onStartCommand takes a worker from the pool and records the start id. It then sends the worker's
 * handler a message carrying the start id, intent and flags. finishWorker, given a worker whose
 * job is done, returns it to the idle pool and stops the service with the latest start id once no
 * worker is busy. When logTag is set, each start acquires it in TraceLog and each finished job
 * releases it.
 */
package com.talmelix.ecid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

import java.util.ArrayList;

abstract public class AsyncService extends Service {
    private ArrayList idleWorkers = new ArrayList();
    /**
     * Only numbers new thread names and is never decremented, so names stay distinct: name[0],
     * name[1], and so on.
     */
    private int workerCount = 0;
    private ArrayList busyWorkers = new ArrayList();
    private int startFlags;
    private int lastStartId = 0;
    private String threadName;

    protected String logTag = null;

    /**
     * @param name Thread name for worker threads.
     */
    public AsyncService(String name) {
        threadName = name;
    }

    /**
     * Callers hold this service's monitor, as onStartCommand does; idle workers are reused
     * last-in, first-out.
     */
    protected Worker obtainWorker() {
        Worker worker;
        int size = idleWorkers.size();

        if(size > 0) {
            worker = (Worker)idleWorkers.remove(size - 1);
        } else {
            worker = new Worker(this, threadName + "[" + workerCount++ + "]");
        }

        busyWorkers.add(worker);

        return worker;
    }
    
    protected Worker findWorker(WorkerHandler handler) {
        synchronized(this) {
            for(int i = busyWorkers.size() - 1; i >= 0; --i) {
                Worker worker = (Worker) busyWorkers.get(i);

                if (worker.handler == handler)
                    return  worker;
            }
        }
        return null;
    }

    protected void handleStart(Intent intent, int startId) {
        handleIntent(intent);
    }
    protected void handleIntent(Intent intent) {
    }

    protected boolean recycleWorker(Worker worker) {
        boolean close = false;

        synchronized (this) {
            busyWorkers.remove(worker);

            // At most five idle workers are kept. A worker returned when five are already idle
            // yields true, and finishWorker then quits it.
            if(idleWorkers.size() < 5) {
                idleWorkers.add(worker);
                close = false;
            } else {
                close = true;
            }
        }

        return close;
    }

    protected void stopWorkers() {
        for(int i = busyWorkers.size() - 1; i >= 0; --i) {
            ((Worker)busyWorkers.remove(i)).quit();
        }
        for(int i = idleWorkers.size() - 1; i >= 0; --i) {
            ((Worker)idleWorkers.remove(i)).quit();
        }
    }

    protected boolean finishWorker(Worker worker) {
        boolean done = false;

        if(worker != null) {
            int lastStartId = 0;
            boolean close = recycleWorker(worker);

            synchronized(this) {
                // Passing the latest start id means stopSelf(int) leaves the service running if a
                // newer start has arrived since.
                if(busyWorkers.size() == 0) {
                    done = true;
                    lastStartId = this.lastStartId;
                }
            }

            if(done) {
                stopSelf(lastStartId);
            }

            if(close) {
                worker.quit();
            }

            if(logTag != null) {
                TraceLog.releaseStatic(logTag);
            }
        }

        return done;
    }

    public int getActiveCount() {
        return busyWorkers.size();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        synchronized(this) {
            stopWorkers();
        }

        if(logTag != null) {
            TraceLog.releaseStatic(logTag);
        }
    }

    public void onStart(Intent intent, int startId) {
        onStartCommand(intent, 0, startId);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Worker worker;

        synchronized(this) {
            worker = obtainWorker();
            lastStartId = startId;
        }

        if (logTag != null) {
            TraceLog.acquireStatic(logTag);
        }

        Message message = worker.handler.obtainMessage();
        message.arg1 = startId;
        message.obj = intent;
        message.arg2 = flags;

        worker.handler.sendMessage(message);

        // startFlags is private and never assigned here, so this returns 0.
        return startFlags;
    }
}
