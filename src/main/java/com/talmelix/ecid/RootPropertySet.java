/*
 * Acts as the top of the property tree: getDocument returns itself, it has no parent, and every
 * child that is a PropertyHost gets a file name made from the root name, "-" and its key.
 * applyXmlElement applies one XML element: Delete removes a path, Initialize removes a path and
 * then calls the initializer, and any other tag is parsed into the tree. loadProperty and saveRoot
 * bracket disk access with a lock file, holding the stateStore monitor. If a lock file is still
 * present at load, a save was interrupted; the stored files are then discarded instead of read.
 * Whole-tree removal keeps the Private subtree.
 */
package com.talmelix.ecid;

import android.text.TextUtils;
import android.util.Log;

import com.talmelix.network.SeekableDataOutputStream;

import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class RootPropertySet extends PersistentPropertySet {
   /**
    * Called after an Initialize element with the path remainder and stateStore; when it is null,
    * Initialize only removes.
    */
   ServiceCallback initializer;
   /**
    * Its monitor guards the lock-file check and the save, so loadProperty and saveRoot need it to
    * be non-null.
    */
   PropertySet stateStore;

   @Override
   public PropertyNode addChild(FieldPath path, XmlValueItem item) {
      if(item instanceof PropertyHost) {
         ((PropertyHost)item).setFileName(this.name + "-" + path.name);
      }

      return super.addChild(path, item);
   }

   @Override
   public int adjustIndex(int index) {
      // Maps index 5 to 8 and 6 to 7, and returns every other index unchanged.
      if(index == 5) {
         index = 8;
      } else if(index == 6) {
         index = 7;
      }

      return index;
   }

   @Override
   protected void attach(PropertyNode parent, PropertyHost host) {
      // The root has no parent node, unlike the superclass attach, which links to one.
      this.cursor.parent = null;
      this.cursor.context = this;
   }

   public boolean applyXmlElement(Element element, String tag) {
      boolean result;
      // A root of "." means the whole tree, which becomes an empty path with wholeTree set; errors
      // from remove are logged rather than rethrown, so Delete always returns true.
      if(tag.equals("Delete")) {
         String root = element.getAttribute("root");
         if(TextUtils.isEmpty(root)) {
            throw new RuntimeException("XML Parse error - Delete element has no root attribute");
         }

         boolean wholeTree = false;
         if(root.equals(".")) {
            root = "";
            wholeTree = true;
         }

         FieldPath path = new FieldPath(root);

         try {
            this.remove(path, wholeTree);
         } catch (Exception e) {
            Log.w("PropertySet", "Exception during Delete " + e);
            Log.w("PropertySet", Log.getStackTraceString(e));
         }

         result = true;
      } else if(tag.equals("Initialize")) {
         // Initialize clears the path exactly as Delete does, then hands the remaining path to the
         // initializer.
         String root = element.getAttribute("root");
         if(TextUtils.isEmpty(root)) {
            throw new RuntimeException("XML Parse error - Initialize element has no root attribute");
         }

         boolean wholeTree = false;
         if(root.equals(".")) {
            root = "";
            wholeTree = true;
         }

         FieldPath path = new FieldPath(root);

         try {
            this.remove(path, wholeTree);
         } catch (Exception e) {
            Log.w("PropertySet", "Exception during Delete " + e);
            Log.w("PropertySet", Log.getStackTraceString(e));
         }

         if(this.initializer != null) {
            this.initializer.setLabel(path.remainder, this.stateStore);
         }

         result = true;
      } else {
         // Every tag that is neither Delete nor Initialize goes to the generic parser.
         this.parse(element);
         result = true;
      }

      return result;
   }

   @Override
   public RootPropertySet getDocument() {
      return this;
   }

   @Override
   public int getType() {
      return 0;
   }

   /**
    * Returns false when a leftover lock file forced the stored data to be discarded, or when
    * loading throws; finish runs in every case.
    */
   public boolean loadProperty(String name, boolean load) {
      boolean result = true;
      try {
         this.name = name;
         synchronized(this.stateStore) {
            // A leftover lock file marks an unfinished save
            if(PropertySet.lockExists(this.name)) {
               this.stateStore.clearFiles();
               PropertySet.deleteLockFile(this.name);
               load = false;
               result = false;
            }
         }

         // The load runs only when it was requested and no interrupted save was found.
         if(load) {
            this.loaded = true;
            result = this.load();
         }
      } catch (Exception e) {
         Log.d("PropertySet", "Error reading " + name);
         Log.d("PropertySet", Log.getStackTraceString(e));
         result = false;
      }

      this.finish();
      return result;
   }

   /**
    * The lock file is written before the save and deleted after it, so a throw from writeTo leaves
    * the lock in place and the next loadProperty discards the files. finish runs only when the
    * save succeeds, and the method returns true only then.
    */
   public boolean saveRoot() {
      boolean result = false;
      try {
         synchronized(this.stateStore) {
            PropertySet.writeLockFile(this.name);
            // A null output writes no name, only the contents file, because the root's name is not
            // stored in a parent stream.
            writeTo((SeekableDataOutputStream) null);
            PropertySet.deleteLockFile(this.name);
         }

         result = true;
         this.finish();
      } catch (Exception e) {
         Log.d("PropertySet", "Error saving root");
         Log.d("PropertySet", Log.getStackTraceString(e));
      }

      return result;
   }

   @Override
   public void setFileName(String name) {
      this.name = name.toLowerCase();
      if(this.properties != null) {
         // Renaming cascades to every child host; root "cfg" with key "Ops" passes "cfg-Ops" to
         // that child.
         for(Map.Entry entry : (Set<Map.Entry>)this.properties.entrySet()) {
            XmlValueItem item = ((PropertyNode)entry.getValue()).getBackend();
            if(item instanceof PropertyHost) {
               ((PropertyHost)item).setFileName(this.name + "-" + (String)entry.getKey());
            }
         }
      }

      this.begin();
   }

   /**
    * Whole-tree removal detaches Private (if any), clears everything, then reattaches and
    * refreshes it.
    */
   @Override
   public boolean remove(FieldPath path, boolean wholeTree) {
      boolean result;
      // Whole-tree handling applies only when wholeTree is set and the path remainder is empty;
      // every other removal is delegated unchanged.
      if(wholeTree && TextUtils.isEmpty(path.remainder)) {
         // Clearing the whole tree keeps the Private subtree
         PropertyNode node = this.getDocument().cursor;
         PropertyNode privateNode = node.findChild("Private");
         // The Private node's backend is swapped for an empty DefaultPropertySet, and the value
         // setBackend returns is kept, so the clear that follows runs on the replacement.
         XmlValueItem saved = (privateNode != null) ? privateNode.setBackend(new DefaultPropertySet()) : null;
         super.remove(path, false);
         if(saved != null) {
            // findNode with true recreates the Private node after the clear, then the kept backend
            // is attached again; a MapPropertySet backend also gets refreshAll.
            node.findNode(new FieldPath("Private"), true).setBackend(saved);
            if(saved instanceof MapPropertySet) {
               ((MapPropertySet)saved).refreshAll();
            }
         }

         result = true;
      } else {
         result = super.remove(path, false);
      }

      return result;
   }
}
