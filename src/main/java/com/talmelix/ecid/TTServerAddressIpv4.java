/*
 * Reads and writes a server address element laid out as a subnet index byte, four IPv4 address
 * bytes and a two-byte port, turning the address bytes into an InetAddress on read and back into
 * raw bytes on write.
 */
package com.talmelix.ecid;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Ipv4 server address
 */
public class TTServerAddressIpv4 extends TlvTaggedType {
    static final int POS_INDEX = 0;
    static final int POS_ADDRESS = 1;
    static final int LEN_ADDRESS = 4;
    /**
     * The port follows the index byte and the address, at position 5.
     */
    static final int POS_PORT = POS_ADDRESS + LEN_ADDRESS;
    final TlvContainer container;
    int m_subnetIndex = 0;
    int m_port = 0;
    InetAddress m_addr = null;

    public TTServerAddressIpv4(TlvContainer container) {
        super(container);
        this.container = container;
    }

    InetAddress getAddress() {
        return m_addr;
    }

    @Override
    public void log() {
        container.logDebug(String.format(
            "ServerAddrIPv4: %s:%d", m_addr.toString(), m_port));
    }
    
    @Override
    public boolean readContents() throws IOException {
        m_subnetIndex = container.reader.readUnsignedByte();
        byte[] b = new byte[LEN_ADDRESS];
        container.reader.read(b);
        // getByAddress with four bytes builds an IPv4 address without a name lookup.
        m_addr = InetAddress.getByAddress(b);
        m_port = container.reader.readUnsignedShort();
        return true;
    }

    @Override
    public void writeContents() throws IOException {
        container.writer.write(m_subnetIndex);
        container.writer.write(m_addr.getAddress());
        container.writer.writeShort(m_port);
    }
}
