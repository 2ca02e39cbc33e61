package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

/**
 * Properties that reference other Property in an ordered array. Array
 * keys are mapped to integer indexes.
 */
public class ArrayProperty extends ParentProperty {

    /**
     * Subobject storage.
     */
    ArrayList items;

    /**
     * Returns the data type of the object as encoded in the
     * hash file header data.
     *
     I*/
    public int getType() { return 6; }


    /**
     * Find the value associated with the given key, which is used as
     * an array index. An empty name navigates to the parent.
     *
     @param steps Navigation info (up or down one level, only).
     @return Value extracted from the subobjects, or null on failure.
     *
     I*/
    public PropertyNode navigate(FieldPath steps) {
        // An empty name moves up one level, a name is rejected, and only an in-range index returns
        // a child; an out-of-range index returns null rather than throwing.
        PropertyNode result = null;
        if (steps.isNameEmpty()) {
            result = findEnclosingMap();
            if (result == null) {
                RuntimeException ex = new RuntimeException("Attempt to navigate above root " + steps );
                throw ex;
            }
        } else if (steps.hasName()) {
            RuntimeException ex = new RuntimeException("Attempt to navigate to name on Array " + steps );
            throw ex;
        } else if (steps.hasIndex()) {
            // Items are read lazily from the stream on first access, so every child lookup must
            // load before indexing.
            if (items == null) {
                load();
            }
            if (steps.index >= 0 && steps.index < items.size()) {
                result = (PropertyNode)(items.get(steps.index));
            }
        }
        return result;
    }

    /**
     * Store a value in a child object. If unloaded, current contents
     * are read in as well. Replaces existing value if there is one.
     * The matching key is used as the array index.
     *
     I*/
    public PropertyNode addChild(FieldPath key, XmlValueItem value) {
        PropertyNode result = null;
        if ( key.hasIndex()) {
            if (items == null) {
                load();
            }
            // The new node takes the key as its path and links to this array's cursor and host, so
            // later navigation up from it lands here.
            result = new PropertyNode(value);
            result.dataNode = key;
            result.attach(cursor, getCursorData());
            // Writing past the end grows the array. For example, with 2 items and index 5, three
            // type-255 placeholders fill slots 2 to 4, and the new node goes in slot 5.
            if (key.index >= items.size()) {
                // fill the gap up to the new index with placeholder entries
                while (key.index > items.size()) {
                    items.add(new PropertyNode(PropertyNode.createBackend(255, cursor)));
                }
                items.add(result);
            } else {
                // An index inside the current range overwrites that slot, so the array size stays
                // the same.
                items.set(key.index, result);
            }
            // Called after any change to items; addChild, removeChildItem and clearChildren all
            // follow it.
            begin();
        }
        return result;
    }

    /**
     * Create a child if possible. Only index keys are
     * valid for Array subscripts.
     *
     I*/
    public PropertyNode createChild(FieldPath key) {
        // Array children are addressed by index only, so a named key fails here instead of being
        // stored under a meaningless slot.
        if ( !key.hasIndex()) {
            RuntimeException ex = new RuntimeException("Attempt to create non-Array child " + key);
            throw ex;
        }
        return addChild(key, new DefaultPropertySet() );
    }

    /**
     Write the contents of this array to an XML file.
     @param serializer Serialization output.
     I*/
    public void writeValue(XmlSerializer serializer) throws java.io.IOException {
        // Loads before writing, so an array that was never read is still written out in full.
        load();
        serializer.text("\n");
        int size = items.size();
        for (int index = 0; index < size; index++) {
            PropertyNode item = (PropertyNode)(items.get(index));
            // Each element is written as an element named by its bracketed index, for example
            // "[0]", "[1]".
            item.getBackend().writeElement(serializer, "[" + index + "]");
        }
    }


    /**
     * Write the contents of this container to a stream.
     *
     @param os
     Output stream.
     @throws java.io.IOException
     I*/
    public void writeContent(SeekableDataOutputStream os) throws IOException {
        // items is used without a load check, so the array must already be loaded when this runs,
        // or this throws on null.
        int size = items.size();
        for (int index = 0; index < size; index++) {
            PropertyNode item = (PropertyNode)(items.get(index));
            // Each entry is a one-byte type code followed by its own data, which is the layout
            // load() reads back.
            os.write(item.getType());
            item.writeTo(os);
        }
        finish();
    }

    /**
     * Remove the child at the given key. If there are items after this one,
     * a default value is placed as the current contents so that indexing does
     * not change.
     *
     @param key Array index value.
     @return true if removal successful.
     *
     I*/
    public boolean removeChildItem(FieldPath key) {
        boolean result = false;
        if (items == null) {
            load();
        }
        if (!key.hasIndex()) {
            RuntimeException ex = new RuntimeException("Cannot remove " + key + " from Array: not index");
            throw ex;
        } else {
            int size = items.size();
            // Only the last element is physically removed. Removing from the middle would shift
            // every later index.
            if (size - 1 == key.index) {
                items.remove(key.index);
                begin();
                result = true;
            } else if (key.index >= 0 && key.index < size) {
                // keep indexing by replacing contents
                PropertyNode value = (PropertyNode)(items.get(key.index));
                value.setBackend(new DefaultPropertySet());
                begin();
                result = true;
            }
        }
        return result;
    }

    /**
     * Retrieve a child node by array index.
     * If unloaded, forces load first.
     *
     @param index Array element number, from 0-n.
     @return Item currently stored at that location, or null
     if no mapping exists.
     *
     I*/
    public PropertyNode getChildAt(int index) {
        PropertyNode result = null;
        try {
            if (items == null) {
                load();
            }
            // An index out of range throws inside the try, so it is logged and null is returned.
            result = (PropertyNode)(items.get(index));
        } catch (Exception ignored) {
            Log.w("PropertySet","Exception in Array.getChild(int " + index +") " + ignored);
        }
        return result;
    }

    /**
     Reset an array of items.
     I*/
    public void reset() {
        // Dropping the list forces the next access to reload it from the stream.
        items = null;
    }

    public boolean load() {
        boolean result = true;
        // Loading locks on the document's state store, so two threads cannot both build the list.
        // items is checked again inside the lock.
        synchronized (getDocument().stateStore) {
            if (items == null) {
                ArrayList results = new ArrayList();
                try {
                    SeekableDataInputStream in = getContext();
                    if (in != null) { // might not have any data at all
                        in.seek(dataOffset);
                        // Entries are read until the stream reaches the end of this array's data
                        // region at dataOffset plus dataLength.
                        int end = dataOffset + dataLength;
                        while (in.getPosition() < end) {
                            int typeCode = in.read();
                            PropertyNode entry = new PropertyNode(PropertyNode.createBackend(typeCode, cursor));
                            // Each entry's path is its position in the list so far, so the first
                            // entry read becomes index 0.
                            entry.dataNode = cursor.dataNode.atIndex(results.size());
                            entry.attach(cursor, getCursorData());
                            // The entry is added before it reads its data, so an exception midway
                            // still keeps the entries read so far.
                            results.add(entry);
                            entry.readFrom(in);
                        }
                        items = results;
                        finish();
                    } else {
                        // With no stream there is no stored data. The array becomes empty but is
                        // reported as not loaded.
                        items = results;
                        result = false;
                    }
                } catch (Exception ignored) {
                    // On a read error the partial list is kept so callers still get a non-null
                    // list, and false is returned.
                    items = results;
                    Log.w("PropertySet","lazyLoad Exception " + ignored);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Get the number of items stored in this array.
     *
     @return The number of items.
     *
     I*/
    public int getChildCount() {
        if (items == null) {
            load();
        }
        return items.size();
    }

    /**
     Clear out the contents of this array set.
     Any previous contents are discarded.
     *
     I*/
    public void clearChildren() {
        // Clearing leaves the array empty and loaded, so a later access does not reload the old
        // stored contents.
        if (items != null)
            items.clear();
        else
            items = new ArrayList();
        begin();
    }
}
