/*
 * Stores an acknowledgement status byte and an optional eight-byte nonce for one tagged element,
 * reading and writing them through the shared reader and writer of its container.
 */
package com.talmelix.ecid;

import java.io.IOException;

public class TTAckStatus extends TlvTaggedType {
    int m_status;
    final TlvContainer container;
    byte[] m_nonce = null;

    public TTAckStatus(TlvContainer container) {
        super(container);
        this.container = container;
    }

    @Override
    public void log() {
        container.logDebug(String.format(
            "AckStatus: %d nonce %s", m_status, 
            (m_nonce != null ? EcidUtils.toHex(m_nonce) : "null")));
    }
    
    @Override
    public boolean readContents() throws IOException {
        m_status = container.reader.readUnsignedByte();
        // Length 9 is one status byte plus an eight-byte nonce; any other length leaves m_nonce
        // null.
        if (m_length == 9) {
            m_nonce = new byte[8];
            container.reader.read(m_nonce);
        }
        return true;
    }

    @Override
    public void writeContents() throws IOException {
        container.writer.write(m_status);
        if (m_nonce != null && m_nonce.length == 8) {
            container.writer.write(m_nonce);
        }
    }
}
