package com.talmelix.ecid;

/**
 * Operate the service within the provided state
 */
class SocketState
{
    final WarmSocketService owner;

    SocketState(WarmSocketService owner)
    {
        this.owner = owner;
    }

    public void onMessage(SocketEvent socketEvent)
    {
    }

    /**
     * Makes this state the owner's active handler and starts the hipri session when a session
     * manager exists.
     */
    public boolean register(SocketState activeHandler)
    {
        owner.activeHandler = this;
        if (WarmSocketService.sessionManager != null)
        {
            WarmSocketService.sessionManager.startHipri();
        }
        return true;
    }
}
