/*
 * Holds the raw bytes of an element, taken from the element's offset over its full length, and
 * offers them as a string, as hex or as a log dump.
 */
package com.talmelix.ecid;

import java.io.IOException;

/**
 * TaggedByteArray: represents tagged bytes in a packet.
 */
public class TaggedByteArray extends TlvTaggedType {
    final TlvContainer container;

    public TaggedByteArray(TlvContainer container) {
        super(container);
        this.container = container;
    }

    byte[] m_value = null;

    public String getStringValue() {
        return new String(m_value);
    }
    
    @Override
    public void log() {
        EcidUtils.logBytes(
            "TlvContainer", m_value, "TBA[" + m_type + "]: ");
    }

    @Override
    public boolean readContents() {
        m_value = getByteArray(0, m_length);
        return true;
    }

    public String toHexString() {
        return EcidUtils.toHex(m_value);
    }
   
    @Override
    public void writeContents() throws IOException {
        // A null value writes no content bytes.
        if (m_value != null) {
            container.writer.write(m_value);
        }
    }
}
