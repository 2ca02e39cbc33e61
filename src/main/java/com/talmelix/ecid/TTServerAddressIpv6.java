/*
 * Placeholder for an IPv6 server address element: reading one always throws, so parsePacket on a
 * packet with this tag returns false.
 */
package com.talmelix.ecid;

/**
 * NOT SUPPORTED
 */
public class TTServerAddressIpv6 extends TlvTaggedType {
    final TlvContainer container;

    public TTServerAddressIpv6(TlvContainer container) {
        super(container);
        this.container = container;
    }

    @Override
    public boolean readContents() {
        throw new RuntimeException("Tried to instantiate type TTServerAddressIpv6");
    }

    @Override
    public void log() {
        container.logDebug("ServerAddrIPv6: Undefined");
    }
}
