/*
 * Holds an element body as text, decoded straight from the reader's backing array at the element's
 * offset and length, and written back as UTF-8 bytes when set.
 */
package com.talmelix.ecid;

import java.io.IOException;

public class TaggedString extends TlvTaggedType {
    final TlvContainer container;

    public TaggedString(TlvContainer container) {
        super(container);
        this.container = container;
    }

    public String m_value = null;

    @Override
    public void writeContents() throws IOException {
        // A null value writes no content.
        if (m_value != null) {
            container.writer.write(m_value.getBytes("UTF8"));
        }
    }

    @Override
    public boolean readContents() {
        m_value = new String(container.reader.getData(), m_offset, m_length);
        return true;
    }

    @Override
    public void log() {
        container.logDebug("TS[" + m_type + "]: " + m_value);
    }
}
