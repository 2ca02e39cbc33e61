/*
 * Keeps a node's named children in a map that is filled lazily, on first access, from this node's
 * section of a seekable stream. The children can be written back as XML or as a binary record
 * stream. A null map means "not yet loaded": lookups, inserts, removals and counts call load()
 * first, and load() fills the map under the property set's shared lock. Changes to the map call
 * begin(), while a completed read or binary write calls finish(). Children are
 * attached to this node's context and path context when they are created or reloaded.
 */
package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

/**
 * MapPropertySet is the implementation of a node with named children.
 */
public class MapPropertySet extends ParentProperty {
    /**
     * Maps each child name (a String) to its PropertyNode; null until load() or clearChildren()
     * sets it.
     */
    protected HashMap properties;

    @Override
    public int getType() { return 5; }
    // Dictionary will only contain names.
    @Override
    public PropertyNode navigate(FieldPath dataNode) {
        PropertyNode prop = null;
        // An empty name steps up to the nearest dictionary above and fails if there is none. A name returns that
        // child, or null when it is absent. An index is rejected because children are keyed only
        // by name.
        if (dataNode.isNameEmpty()) {
            prop = findEnclosingMap();
            if (prop == null)
                throw new RuntimeException("Attempt to navigate above root " + dataNode);
        } else if (dataNode.hasName()) {
            if (properties == null)
                load();
            prop = (PropertyNode) properties.get(dataNode.name);
        } else if (dataNode.hasIndex()) 
            throw new RuntimeException("Attempt to navigate to index on dictionary " + dataNode);
        return prop;
    }

    @Override
    public PropertyNode addChild(FieldPath d, XmlValueItem backend) {
        PropertyNode prop = null;
        // Paths without a name are ignored and null is returned.
        if (d.hasName()) {
            if (properties == null)
                load();
            prop = new PropertyNode(backend);
            prop.dataNode = d;
            // put replaces any existing child of the same name, dropping the old node.
            properties.put(d.name, prop);
            prop.attach(cursor, getCursorData());
            begin();
        }
        return prop;
    }

    @Override
    public void writeValue(XmlSerializer ser) throws IOException {
        // load() returns at once when the map is already filled. Iteration follows HashMap order,
        // so children may come out in a different order than they were read.
        load();
        ser.text("\n");
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            PropertyNode prop = (PropertyNode) e.getValue();
            prop.writeXml(ser, (String) e.getKey());
        }
    }

    @Override
    public PropertyNode createChild(FieldPath dataNode) {
        if (!dataNode.hasName()) {
            throw new RuntimeException("Attempt to create non-Dictionary child " + dataNode);
        }
        return addChild(dataNode, new DefaultPropertySet());
    }

    @Override
    public void writeContent(SeekableDataOutputStream sd) throws IOException {
        // Does not load first, so the map must already be non-null. Each record is the UTF name,
        // one byte from getType(), then the child's own bytes; load() reads back a name and a
        // one-byte type before each child.
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            String key = (String)e.getKey();
            sd.writeUTF(key);
            PropertyNode prop = (PropertyNode) e.getValue();
            sd.write(prop.getType());
            prop.writeTo(sd);
        }
        finish();
    }


    @Override
    public boolean removeChildItem(FieldPath dataNode) {
        // Loads before checking the path, so an unnamed path still triggers a read before the
        // exception is thrown.
        if (properties == null)
            load();
        if (!dataNode.hasName())
            throw new RuntimeException("Cannot remove " + dataNode + " from Dictionary");
        boolean removed = false;
        // Returns true and notifies listeners only when the name was present.
        if (properties.containsKey(dataNode.name)) {
            properties.remove(dataNode.name);
            begin();
            removed = true;
        }
        return removed;
    }

    @Override
    public void reset() {
        // Dropping the map makes the next access re-read from the stream, discarding children
        // added or removed in memory since the last load.
        properties = null;
    }

    @Override
    public boolean load() {
        boolean updated = true;
        
        // Callers test the map outside the lock; this re-check inside the lock keeps two threads
        // from both reading the stream.
        synchronized(getDocument().stateStore) {        
            if (properties != null) {
                return updated;
            }
    
            HashMap props = new HashMap();
            
            try {
                SeekableDataInputStream input = getContext();
                // With no backing stream the node starts empty and reports false, but it still
                // counts as loaded.
                if (input == null) {
                    properties = props;
                    return false;
                }
                
                input.seek(dataOffset);
                // Reads records until the position reaches the end of this node's section; for
                // example, dataOffset 100 and dataLength 40 stop at 140.
                int end = dataOffset + dataLength;
                while (input.getPosition() < end) {
                    String propName = input.readUTF();
                    int type = input.read();
                    PropertyNode prop = new PropertyNode(PropertyNode.createBackend(type, cursor));
                    props.put(propName, prop);
                    // Each child's path is this node's path extended by the child's name.
                    prop.dataNode = cursor.dataNode.withName(propName);
                    prop.attach(cursor, getCursorData());
                    prop.readFrom(input);
                }
                // The map is published only after the whole section has been read.
                properties = props;
                finish();
            } catch (Exception e) {
                // On any read error the children read so far are kept, and the node counts as
                // loaded, so it is not read again until reset().
                properties = props;
                Log.w("PropertySet", "lazyLoad Exception " + e);
                updated = false;
            }
            return updated;
        }
    }

    @Override
    public int getChildCount() {
        if (properties == null)
            load();
        return properties.size();
    }
    
    /**
     * Re-attaches the loaded children to this node's current context; nothing is loaded when the
     * map is still null.
     */
    public void refreshAll() {
        if (properties != null) {
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                PropertyNode prop = (PropertyNode) e.getValue();
                prop.attach(cursor, getCursorData());
            }
        }
    }

    @Override
    public void clearChildren() {
        if (properties != null) {
            properties.clear();
        } else {
            // An empty map rather than null, so a later load() returns early instead of reading
            // the old children back from the stream.
            properties = new HashMap();
        }
        begin();
    }
}
