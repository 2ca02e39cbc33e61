/*
 * Property of type 0xff with no value: writing and reading leave the stream untouched and keep no
 * state.
 */
package com.talmelix.ecid;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

public class DefaultPropertySet extends XmlValueItem
{
    @Override
    public void writeTo(SeekableDataOutputStream writer) {}

    @Override
    public void readFrom(SeekableDataInputStream reader) {}

    @Override
    public int getType()
    {
        return 0xff;
    }
}
