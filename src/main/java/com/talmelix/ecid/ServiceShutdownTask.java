/*
 * Stops the warm socket service after waiting up to two seconds for the session's worker thread,
 * then releases the "wlShutdown" wake lock.
 */
package com.talmelix.ecid;

class ServiceShutdownTask implements Runnable {

    final ShutdownHandler owner;

    ServiceShutdownTask(ShutdownHandler shutdownHandler) {
        owner = shutdownHandler;
    }

    @Override
    public void run() {
        if (owner.session != null && owner.session.workerThread != null) {
            // wait briefly for the worker thread to finish
            try {
                owner.session.workerThread.join(2000);
            } catch (Exception ignored) {
            }
        }
        synchronized (owner.service) {
            // Under the service lock it stops only if this shutdown handler is still active, so a
            // handler that took over during the wait is left alone.
            if (owner.service.activeHandler == owner) {
                owner.service.idleHandler.register(owner.service.activeHandler);
                owner.service.stopSelf();
            }
        }
        TraceLog.releaseStatic("wlShutdown");
    }
    
}
