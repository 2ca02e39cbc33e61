package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.MobileHipriConnectionManager;

import java.net.InetAddress;

/**
 * Task to resolve DNS during background processing
 */
class DnsResolveTask implements Runnable
{
    final WarmSocketAttachment attachment;

    DnsResolveTask(WarmSocketAttachment attachment)
    {
        this.attachment = attachment;
    }

    @Override
    public void run()
    {
        // resolve the host and open a route to it
        boolean connected = false;

        String dns = EcidUtils.buildHostName("Ws");
        int port = EcidUtils.getHostPort("Ws");

        // Without a route, connected stays false and the shutdown handler takes over.
        boolean hasRoute = this.attachment.service.setDestination(dns, port);
        if (hasRoute)
        {
            InetAddress[] configuredHost = {this.attachment.service.address};

            MobileHipriConnectionManager hipriConnectionManager = MobileHipriConnectionManager.getInstance(this.attachment.service);
            // Without a manager, connected stays false and the shutdown handler takes over.
            if (hipriConnectionManager == null)
            {
                Log.e("WarmSocketService", "Could not get MobileHipriConnectionManager");
            }
            // Waits up to 60 seconds for the hipri route to come up.
            else if (hipriConnectionManager.openRoute(
                    configuredHost,
                    "WarmSocketService").waitFor(60000L))
            {
                connected = hasRoute;
            }
        }
        else
        {
            connected = hasRoute;
        }

        synchronized (this.attachment.service)
        {
            // The handler is switched only if this attachment is still active, so a stale lookup
            // does not change the state.
            if (this.attachment.service.activeHandler == this.attachment)
            {
                if (connected)
                {
                    this.attachment.service.startingHandler.register(this.attachment.service.activeHandler);
                }
                else
                {
                    this.attachment.service.shutdownHandler.register(this.attachment.service.activeHandler);
                }
            }
        }

        TraceLog.releaseStatic("wlDns");
        this.attachment.thread = null;
    }
}
