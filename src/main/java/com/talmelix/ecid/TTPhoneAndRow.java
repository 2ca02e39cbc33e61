/*
 * Handles an element holding a two-byte cache row, a flags byte and a phone number stored as BCD
 * digits in the remaining bytes, written back in the same order.
 */
package com.talmelix.ecid;

import java.io.IOException;

public class TTPhoneAndRow extends TlvTaggedType {
    static final int POS_PHONE = 3;
    int m_cacheRow, m_flags;
    String m_phone;
    final TlvContainer container;

    public TTPhoneAndRow(TlvContainer container) {
        super(container);
        this.container = container;
    }

    @Override
    public void log() {
        container.logDebug(String.format(
            "Phone: %s Row: %d Flags: %02x", m_phone, m_cacheRow, m_flags));
    }
    
    @Override
    public boolean readContents() throws IOException {
        this.m_cacheRow = container.reader.readUnsignedShort();
        this.m_flags = container.reader.readUnsignedByte();
        // The phone is decoded from position 3, after the row and flags, over m_length minus 3
        // bytes.
        m_phone = bcdToString(POS_PHONE, this.m_length - POS_PHONE);
        return true;
    }

    @Override
    public void writeContents() throws IOException {
        container.writer.writeShort(m_cacheRow);
        container.writer.write(m_flags);
        writeBcd(m_phone);
    }
}
