/*
 * Integer property whose value is serialized as an int followed by the masked flag; readFrom reads
 * them back in that same order.
 */
package com.talmelix.ecid;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;

public class IntPropertySet extends XmlValueItem
{
    ///////////////////////////////////////////////////////////////////////////
    private int value = 0;

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public String formatValue(String formatString)
    {
        return Integer.toString(value);
    }

    @Override
    public int getInt(int defaultValue)
    {
        // The default is never used because this property always holds a value, which is 0 until
        // set.
        return value;
    }

    @Override
    public void setText(String text)
    {
        // Text that does not parse as an int is ignored and the current value is kept.
        int value = 0;
        try
        {
            value = Integer.parseInt(text);
            setInt(value);
        }
        catch (Exception e) {}

    }

    @Override
    public void setInt(int newValue)
    {
        // begin() runs only when the value actually changes, so setting the same value does not
        // start an edit.
        if (value != newValue)
        {
            begin();
            value = newValue;
        }
    }

    @Override
    public void writeTo(SeekableDataOutputStream writer)
            throws IOException
    {
        writer.writeInt(value);
        writer.writeBoolean(cursor.masked);
        finish();
    }

    @Override
    public void readFrom(SeekableDataInputStream reader)
            throws IOException
    {
        value = reader.readInt();
        cursor.masked = reader.readBoolean();
        finish();
    }

}
