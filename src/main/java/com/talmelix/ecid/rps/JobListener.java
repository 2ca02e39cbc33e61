package com.talmelix.ecid.rps;

/**
 * Receives a request job through a callback.
 */
public interface JobListener {
    /**
     * Invoked with a request job.
     *
     * @param job the job which generated the callback
     */
    public void onJobReady( RequestJob job );
}
