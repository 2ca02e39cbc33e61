/*
 * Stores a property map in its own internal file, named from the lowercased set name plus ".dat",
 * and records only that name in the parent's stream. readFrom takes the name and sets loaded.
 * getContext then reads the file on first use, fills the map through the superclass reader and
 * caches the stream. writeTo writes the name and, when the set is editable, serializes the map to
 * a buffer, saves it to the file and reloads the map from those same bytes. The loaded, loadFailed
 * and stream fields hold that lazy-load state between calls.
 */
package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;

public class PersistentPropertySet extends MapPropertySet implements PropertyHost {
   /**
    * Set when reading the file throws, so later getContext calls return null without retrying
    * until a successful writeTo clears it.
    */
   protected boolean loadFailed = false;
   protected boolean loaded = false;
   protected String name;
   protected SeekableDataInputStream stream;

   @Override
   protected void attach(PropertyNode parent, PropertyHost host) {
      this.cursor.parent = parent;
      this.cursor.context = this;
      // The file name joins the document name and this node's name, so document "Cfg" and node
      // "Ops" give "cfg-ops", and setFileName also calls begin.
      this.setFileName(this.getDocument().name + "-" + this.cursor.dataNode.name);
   }

   @Override
   public SeekableDataInputStream getContext() {
      SeekableDataInputStream result;
      // Loading runs only after readFrom has set loaded, and only while no stream is cached, so
      // the file is read at most once unless writeTo replaces the stream.
      if(this.loaded && this.stream == null) {
         if(this.loadFailed) {
            result = null;
            return result;
         }

         try {
            byte[] data = EcidUtils.readInternalFile(this.name + ".dat");
            // A missing file returns null without setting loadFailed, so the next call tries to
            // read it again.
            if(data == null) {
               result = null;
               return result;
            }

            SeekableDataInputStream stream = SeekableDataInputStream.wrap(data);
            this.stream = stream;
            if(stream != null) {
               // The superclass reader fills the map from the file; this class's own readFrom
               // reads only the name.
               super.readFrom(stream);
            }
         } catch (Exception e) {
            Log.d("PropertySet", "Unable to open input file " + this.name + " " + e);
            this.loadFailed = true;
            this.stream = null;
         }
      }

      result = this.stream;
      return result;
   }

   @Override
   public RootPropertySet getDocument() {
      return (RootPropertySet)this.getSource().getContextNode();
   }

   @Override
   public int getType() {
      return 8;
   }

   @Override
   public void readFrom(SeekableDataInputStream input) throws IOException {
      // The parent stream carries only the file name; the contents load later in getContext.
      this.name = input.readUTF();
      this.loaded = true;
   }

   @Override
   public void setFileName(String name) {
      this.name = name.toLowerCase();
      this.begin();
   }

   @Override
   public void writeTo(SeekableDataOutputStream output) throws IOException {
      // A null output, as saveRoot passes, skips writing the name but still saves the contents
      // file below.
      if(output != null && this.name != null) {
         output.writeUTF(this.name);
      }

      if(this.isEditable()) {
         SeekableDataOutputStream buffer = SeekableDataOutputStream.create();
         if(buffer == null) {
            throw new IOException("Can\'t get output stream");
         } else {
            super.writeTo(buffer);
            byte[] data = buffer.toByteArray();
            // writeFile reports failure with any nonzero result.
            if(EcidUtils.writeFile(this.name + ".dat", data) != 0) {
               throw new IOException("Can\'t write to file");
            } else {
               // Reloading from the bytes just written keeps the cached stream and the map in step
               // with the file.
               this.stream = SeekableDataInputStream.wrap(data);
               if(this.stream == null) {
                  throw new IOException("Can\'t get input stream");
               } else {
                  super.readFrom(this.stream);
                  this.finish();
                  this.loadFailed = false;
               }
            }
         }
      }
   }
}
