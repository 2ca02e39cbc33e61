package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.MobileHipriConnectionManager;

import java.net.InetAddress;

/**
 * Task to resolve DNS during background processing
 */
class DnsResolveTask implements Runnable
{
    final WarmSocketAttachment service;

    DnsResolveTask(WarmSocketAttachment service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        // resolve the host and open a route to it
        boolean connected = false;

        String dns = EcidUtils.buildHostName("Ws");
        int port = EcidUtils.getHostPort("Ws");

        String error = "Could not resolve DNS for " + dns;
        // Without a route, connected stays false and the shutdown handler takes over.
        boolean hasRoute = this.service.service.setDestination(dns, port);
        if (hasRoute)
        {
            InetAddress[] configuredHost = {this.service.service.address};

            MobileHipriConnectionManager hipriConnectionManager = MobileHipriConnectionManager.getInstance(this.service.service);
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

        synchronized (this.service.service)
        {
            // The handler is switched only if this attachment is still active, so a stale lookup
            // does not change the state.
            if (this.service.service.activeHandler == this.service)
            {
                if (connected)
                {
                    this.service.service.startingHandler.register(this.service.service.activeHandler);
                }
                else
                {
                    this.service.service.shutdownHandler.register(this.service.service.activeHandler);
                }
            }
        }

        TraceLog.releaseStatic("wlDns");
        this.service.thread = null;
    }
}
