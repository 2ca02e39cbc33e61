/*
 * A property set stored in its own internal file, name + ".dat", while the parent stream holds
 * only the lowercased file name. readFrom records the name and marks the file present, and
 * getContext loads the contents lazily on first access. writeTo saves edited contents and then
 * reloads them from the saved bytes.
 */
package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;

/**
 * A file property set represents a file archive
 */
public class FilePropertySet extends ArrayProperty
        implements PropertyHost
{
    protected SeekableDataInputStream stream;

    protected String name;

    protected boolean loadFailed = false;
    protected boolean hasFile = false;

    @Override
    public int getType()
    {
        return 7;
    }

    @Override
    public void writeTo(SeekableDataOutputStream writer)
            throws IOException
    {
        // The name goes to the parent stream before any file content is written.
        if (writer != null && name != null)
        {
            writer.writeUTF(name);
        }

        if (isEditable())
        {
            // Write the object to the stream.
            SeekableDataOutputStream outStream = SeekableDataOutputStream.create();
            if (outStream == null)
            {
                throw new IOException("Can't get output stream.");
            }
            super.writeTo(outStream);

            // Save the object to the internal store.
            byte[] fileData = outStream.toByteArray();
            // A nonzero result from writeFile means failure and aborts the write with an
            // IOException.
            if (EcidUtils.writeFile(name + ".dat", fileData) != 0)
            {
                throw new IOException("Can't write to file.");
            }

            // Update to the new read stream.
            stream = SeekableDataInputStream.wrap(fileData);
            if (stream == null)
            {
                throw new IOException("Can't get input stream.");
            }
            super.readFrom(stream);
            finish();
            loadFailed = false;
        }
    }

    @Override
    public void readFrom(SeekableDataInputStream reader)
            throws IOException
    {
        name = reader.readUTF();

        hasFile = true;
        finish();
    }

    /////////////////////////////////////////////////////////////////
    // attach allows a property to be bound to a new child or parent node
    //
    @Override
    protected void attach(PropertyNode parentNode, PropertyHost newHost)
    {
        cursor.parent = parentNode;
        cursor.context = this;

        // The file name joins the document name and this node's name. For example, document
        // "Prefs" and node "Extra" give "prefs-extra" after setFileName lowercases it.
        setFileName(getDocument().name + "-" + cursor.dataNode.name);
    }

    @Override
    public void setFileName(String fileName)
    {
        // Set the filename.
        name = fileName.toLowerCase();

        begin();
    }

    /////////////////////////////////////////////////////////////////
    // getContext lazily opens the backing file as the input stream
    //
    @Override
    public SeekableDataInputStream getContext()
    {
        try
        {
            // The file is loaded only once. After a failure, loadFailed blocks further attempts
            // until a successful writeTo resets it.
            if (hasFile && stream == null && !loadFailed)
            {
                stream = SeekableDataInputStream.wrap(
                        EcidUtils.readInternalFile(name + ".dat"));

                if (stream != null)
                {
                    super.readFrom(stream);
                }
            }
        }
        catch (Exception x)
        {
            Log.d("PropertySet", "Unable to open input file " + name + " " + x);
            loadFailed = true;
            stream = null;
        }
        return stream;
    }

    @Override
    public RootPropertySet getDocument()
    {
        return (RootPropertySet) getSource().getContextNode();
    }
}
