/*
 * Warm socket service state that, when registered, becomes the active handler, refreshes the
 * shared session manager, takes the "wlStartRcv" wake lock and starts a new WarmSocketConnector.
 * Datagrams go to processPacket; listening or end events hand control to the connected or shutdown
 * handler and release that lock.
 */
package com.talmelix.ecid;

class RetryState extends WarmSocketHandler {
    
    final WarmSocketService service;
    
    RetryState(WarmSocketService serviceInstance) {
        super(serviceInstance);
        service = serviceInstance;
    }

    @Override
    public void onMessage(TlvPacket packet) {
        switch (packet.event) {
        case DATAGRAM_RECEIVED:
            service.processPacket(packet);
            break;
        case RECEIVER_LISTENING:
            service.connectedHandler.register(this);
            TraceLog.releaseStatic("wlStartRcv");
            break;
        case RECEIVER_END:
            service.shutdownHandler.register(this);
            TraceLog.releaseStatic("wlStartRcv");
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean register(WarmSocketHandler handler) {
        service.activeHandler = this;
        if (WarmSocketService.sessionManager != null) {
            WarmSocketService.sessionManager.refresh();
        }
        // Held until the receiver reports listening or ending.
        TraceLog.acquireStatic("wlStartRcv");
        service.socketHolder = new WarmSocketConnector(service);
        service.socketHolder.start();
        return true;
    }
}
