/*
 * Routes socket events to its service. Received datagrams go to processPacket, and a receiver end
 * hands this handler to shutdownHandler.
 */
package com.talmelix.ecid;

class WarmSocketHandler2 extends WarmSocketHandler
{

    final WarmSocketService service;

    WarmSocketHandler2(WarmSocketService s)
    {
        super(s);
        service = s;
    }

    @Override
    public void onMessage(TlvPacket packet)
    {
        switch(packet.event)
        {
        case DATAGRAM_RECEIVED:
            service.processPacket(packet);
            break;

        case RECEIVER_END:
            service.shutdownHandler.register(this);
            break;

        default:
            break;
        }
    }

    @Override
    public boolean register(WarmSocketHandler warmsockethandler)
    {
        // Registering makes this the active handler, refreshes any session manager, and sends a
        // ping with fresh random id bytes.
        service.activeHandler = this;
        if(WarmSocketService.sessionManager != null)
        {
            WarmSocketService.sessionManager.refresh();
        }
        service.sendPing(EcidLicenseState.randomUuidBytes(), null, "com.talmelix.ws.Timeout");
        return true;
    }
}
