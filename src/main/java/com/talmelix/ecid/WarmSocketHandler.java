package com.talmelix.ecid;

/**
 * Operate the service within the provided state
 */
class WarmSocketHandler
{
    final WarmSocketService owner;

    WarmSocketHandler(WarmSocketService owner)
    {
        this.owner = owner;
    }

    public void onMessage(TlvPacket packet)
    {
    }

    /**
     * Makes this state the owner's active handler and tells the session manager, when one
     * exists, that the state changed.
     */
    public boolean register(WarmSocketHandler activeHandler)
    {
        owner.activeHandler = this;
        WarmSocketService.currentState = WarmSocketService.STATE_IDLE;
        if (WarmSocketService.sessionManager != null)
        {
            WarmSocketService.sessionManager.refresh();
        }
        return true;
    }
}
