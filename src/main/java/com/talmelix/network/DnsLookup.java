/*
 * Holds one hostname lookup's result across threads: the resolver fills addresses and calls
 * complete, waitFor blocks up to the timeout and is true only for a timely, successful completion,
 * and reset rearms it.
 */
package com.talmelix.network;

import android.os.ConditionVariable;

import java.net.InetAddress;

public class DnsLookup {
    public String hostname;
    public InetAddress addresses[];
    protected ConditionVariable ready = new ConditionVariable(false);
    protected boolean failed;

    public DnsLookup(String hostname) {
        this.hostname = hostname;
    }

    public void complete(boolean failed) {
        synchronized (ready) {
            this.failed = failed;
            ready.open();
        }
    }

    public boolean waitFor(long timeout) {
        return ready.block(timeout) && !failed;
    }

    public void reset(boolean failed) {
        synchronized (ready) {
            ready.close();
            this.failed = failed;
        }
    }
}
