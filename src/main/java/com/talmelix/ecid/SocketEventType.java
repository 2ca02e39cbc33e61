package com.talmelix.ecid;

/**
 * Connection events carried by TlvPacket.event.
 */
public enum SocketEventType
{
    RECEIVER_LISTENING,
    DATAGRAM_RECEIVED,
    RECEIVER_END;

    private SocketEventType()
    {
    }
}
