/*
 * Runs on a worker thread's looper. Each message carries a start Intent in obj and an id in arg2;
 * it passes both to the service's handleStart, then releases its worker once the job returns.
 */
package com.talmelix.cityid;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handler that receives messages from the thread
 *
 */
final class ServiceHandler extends Handler {
    final AsyncService service;

    
    public ServiceHandler(AsyncService service, Looper looper) {
        super(looper);
        this.service = service;
    }
    
    
    @Override
    public void handleMessage(Message msg) {
        service.handleStart((Intent) msg.obj, msg.arg2);
        service.releaseWorker( service.findWorker(this) );
    }
}
