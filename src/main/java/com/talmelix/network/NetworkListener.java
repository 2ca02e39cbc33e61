package com.talmelix.network;

/**
 * Callback for network connectivity changes.
 */
public interface NetworkListener {
    /** the network connectivity changed. */
    public void onNetworkChanged();
}
