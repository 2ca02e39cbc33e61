package com.talmelix.cityid;

import android.os.HandlerThread;
import android.os.Looper;

class ServiceThread {
    final AsyncService service;
    volatile ServiceHandler  handler;
    volatile Looper looper;

    ServiceThread(AsyncService service, String threadName) {
        this.service = service;

        HandlerThread thread = new HandlerThread(threadName);
        thread.start();

        // note that Looper.myLooper() on this will return null, because
        // the Looper instance is attached to this thread, and this code is
        // not running on this thread.
        looper = thread.getLooper();
        handler = new ServiceHandler(service, looper);
    }

    void quit() {
        looper.quit();
    }
}
