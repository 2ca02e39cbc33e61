package com.talmelix.ecid;

import com.talmelix.network.SeekableDataInputStream;

public interface PropertyHost {
    public void setFileName(String name);

    /**
     * The document which is using the list. undefined if the list is created in a context where no document is available.
     *
     * @return doc The rootProperty of the doc.
     */
    public RootPropertySet getDocument();
    
    /**
     * Stream that lazily loaded values read from; may be null when no source is open.
     */
    public SeekableDataInputStream getContext();
}
