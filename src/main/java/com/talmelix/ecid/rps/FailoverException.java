package com.talmelix.ecid.rps;

/**
 * Thrown by a job to make the request processor fail over to the next host
 * and retry the job.
 */
public class FailoverException extends Exception {
    /**
     * The message describes why the current host should be abandoned.
     */
    public FailoverException( String msg ) {
        super(msg);
    }
}
