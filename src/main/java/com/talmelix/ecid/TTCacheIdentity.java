/*
 * Reads the two four-byte values of an element as hex strings, old then new, and writes them back
 * from hex in that order.
 */
package com.talmelix.ecid;

import java.io.IOException;

public class TTCacheIdentity extends TlvTaggedType {
    final TlvContainer container;

    public TTCacheIdentity(TlvContainer container) {
        super(container);
        this.container = container;
    }

    String m_oldValue = null;
    String m_newValue = null;
    
    @Override
    public void log() {
        container.logDebug(String.format(
            "CacheIdentity: Old: %s New: %s", m_oldValue, m_newValue));
    }
    
    @Override
    public boolean readContents() throws IOException {
        // The same buffer is reused for both reads; each value is turned into hex before the next
        // read overwrites it.
        byte[] b = new byte[4];
        container.reader.read(b);
        m_oldValue = EcidUtils.toHex(b);
        container.reader.read(b);
        m_newValue = EcidUtils.toHex(b);
        return true;
    }

    @Override
    public void writeContents() throws IOException {
        container.writer.write(EcidUtils.hexToBytes(m_oldValue));
        container.writer.write(EcidUtils.hexToBytes(m_newValue));
    }
}
