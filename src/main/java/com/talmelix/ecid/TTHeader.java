/*
 * Reads and writes a packet header element made of a protocol byte, an eight-byte nonce and, when
 * the element is longer than nine bytes, a routing address taking the rest. readContents derives
 * the routing size from the element length set before it is called, and writeContents checks the
 * nonce before emitting it and turns any failure into an unchecked throw.
 */
package com.talmelix.ecid;

import java.io.IOException;

/**
 * TTHeader - header in a packet
 */
public class TTHeader extends TlvTaggedType {
    static final int LEN_NONCE = 8;
    /**
     * Protocol byte plus nonce; anything longer carries routing bytes.
     */
    static final int LEN_MINIMUM = LEN_NONCE + 1;
    int m_protocol;
    byte[] m_nonce;
    byte[] m_routingAddr;
    final TlvContainer container;

    public TTHeader(TlvContainer container) {
        super(container);
        this.container = container;
    }

    public boolean isRoutingEmpty() {
        return m_routingAddr == null;
    };

    @Override
    public void log() {
        container.logDebug(String.format(
                "TTHeader: Protocol: %d nonce: %s", m_protocol,
                EcidUtils.toHex(m_nonce)));
        if (m_routingAddr != null) {
            if (m_routingAddr.length == TlvContainer.ZERO_ROUTING_ADDR.length) {
                container.logDebug(String.format(
                        "Routing %d.%d.%d.%d:%d", m_routingAddr[0] & 0xFF,
                        m_routingAddr[1] & 0xFF, 
                        m_routingAddr[2] & 0xFF,
                        m_routingAddr[3] & 0xFF, 
                        ((m_routingAddr[4] & 0xFF) << 8) |
                         (m_routingAddr[5] & 0xFF)));
            } else {
                EcidUtils.logLines(
                        "TlvContainer", m_routingAddr, "Routing");
            }
        }
    };

    @Override
    public boolean readContents() throws IOException {
        m_protocol = container.reader.readUnsignedByte();
        m_nonce = new byte[LEN_NONCE];
        container.reader.read(m_nonce);
        if (m_length > LEN_MINIMUM) {
            // For example, a length of 15 leaves 15 - 9 = 6 routing bytes.
            m_routingAddr = new byte[m_length - LEN_MINIMUM];
            container.reader.read(m_routingAddr);
        }
        return true;
    }

    @Override
    public void writeContents() {
        try {
            container.writer.write(m_protocol);
            if (m_nonce == null || m_nonce.length != LEN_NONCE) {
                throw new RuntimeException("nonce " + m_nonce +
                        " bad, len: " + (m_nonce != null ? m_nonce.length : 0) +
                        " when writing header");
            }
            container.writer.write(m_nonce);
            if (m_routingAddr != null) {
                container.writer.write(m_routingAddr);
            }
        } catch (Throwable e) {
            // writeContents declares no checked exception, so the helper rethrows IOException and
            // anything else unchanged, without wrapping.
            throw rethrow(e);
        }
    }

    /** Rethrows the throwable unchanged without declaring checked exceptions */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
