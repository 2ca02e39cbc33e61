/*
 * Starts a named HandlerThread and binds a WorkerHandler for the given service to its looper; quit
 * stops that looper, which drops messages still queued.
 */
package com.talmelix.ecid;

import android.os.HandlerThread;
import android.os.Looper;

class Worker {
        volatile Looper looper;
        volatile WorkerHandler handler;
        final AsyncService service;

        Worker(AsyncService serviceInstance, String name) {
            service = serviceInstance;
            HandlerThread thread = new HandlerThread(name);
            thread.start();
            
            looper = thread.getLooper();
            handler = new WorkerHandler(service, looper);
        }

        void quit() {
            looper.quit();
        }
    }
