/*
 * Handles a shutdown message by making itself the service's active handler, tearing down the
 * current connection and alarms, scheduling a retry, and then running a ServiceShutdownTask on a
 * new thread.
 */
package com.talmelix.ecid;

/**
 * Handles the wlShutdown message.
 */
class ShutdownHandler extends WarmSocketHandler {
    final WarmSocketService service;
    /**
     * Holds the socket detached in register; null until register runs.
     */
    WarmSocketConnector session = null;
    ShutdownHandler(WarmSocketService service) {
        super(service);
        this.service = service;
    }
    public boolean register(WarmSocketHandler parent) {
        TraceLog.acquireStatic("wlShutdown");
        service.activeHandler = this;
        if (WarmSocketService.sessionManager != null) {
            WarmSocketService.sessionManager.refresh();
        }
        // Detach, release, cancel and reschedule run under the service lock, as one step for other
        // code locking the service.
        synchronized (service) {
            session = service.detachSocket();
            service.releaseMobileConnection();
            service.cancelAlarm("com.talmelix.ws.Heartbeat");
            service.cancelAlarm("com.talmelix.ws.Timeout");
            service.scheduleRetry();
        }
        new Thread(new ServiceShutdownTask(this)).start();
        return true;
    }

}
