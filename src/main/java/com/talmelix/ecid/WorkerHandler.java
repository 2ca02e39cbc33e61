/*
 * Runs each message on the worker's thread: a Runnable in obj is run directly, anything else is
 * cast to Intent and handed to handleStart with arg2. Afterwards the service finds and finishes
 * the worker that owns this handler.
 */
package com.talmelix.ecid;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

final class WorkerHandler extends Handler {
    final AsyncService service;
    
    public WorkerHandler(AsyncService serviceInstance, Looper looper) {
        super(looper);
        service = serviceInstance;
    }
    
    @Override
    public void handleMessage(Message message) {
        if ( message.obj instanceof Runnable ) {
            ((Runnable)message.obj).run();
        } else {
            service.handleStart((Intent) message.obj, message.arg2);
        }
        Worker worker = this.service.findWorker(this);
        this.service.finishWorker(worker);
    }
}
