package com.talmelix.ecid;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * An ordered set of property-list entries, backed by a state file.
 * The singleton accessor uses a class lock to prevent multiple threads
 * from creating the instance at the same time.
 *
 */
public class PropertySet implements Constants {
	/**
	 * Root property node wrapper.
	 */
	protected PropertyNode root = null;

	/**
	 * Raw data for this property set.
	 */
	byte[] rawData = null;

	/**
	 * Singleton signal.
	 */
	protected static PropertySet instance = null;

	/**
	 * Lock guarding creation of the singleton instance.
	 */
	protected static Object lock = new Object();

	/**
	 * Save file name for properties.
	 */
	protected static String propsName = "props";

	/**
	 * Minimal constructor, callable from subclass and by getInstance.
	 *
	 * @param callback Callback to use for init
	 */
	public PropertySet(ServiceCallback callback) {
		initRoot(callback);
	}

	/**
	 * Retrieve the singleton instance, which loads the configuration state from a file if
	 * needed.
	 *
	 * @return The current object, never null.
	 */
	public static PropertySet getInstance() {
		// Validation is skipped only when a state file already existed. A new or unreadable store
		// is validated right after loading, which saves it.
		boolean needValidate = true;
		synchronized (lock) {
			if (instance == null) {
				try {
					PictureController.getInstance().reset();
					File propFile = new File(App.instance.getFilesDir(), propsName + ".dat");
					// The existence check only decides whether to validate. instance is set by
					// load() below in every case.
					if (!propFile.exists()) instance = null;
					else needValidate = false;
				} catch (Exception ex) {
					instance = null; // forcefully invalidate
				}
				instance = load(propsName);
				if (needValidate) instance.validate(); // no state file yet
			}
		}
		return instance;
	}

	/**
	 * Change the name from default.
	 *
	 * @param name Name to use instead of default "props".
	 */
	public static void setPropsName(String name) {
		// The old instance, if any, is validated, which saves it, before the name changes.
		if (instance != null) instance.validate();
		instance = null;
		propsName = name;
	}

	/**
	 * Force a reload of the state file.
	 */
	public static void reload() {
		// Not locked on the class lock, unlike getInstance.
		instance = load(propsName);
	}

	/**
	 * Clear the data files of the current state, then reload from the one named by the
	 * <code>propsName</code> field.
	 */
	public static void clearAndReload() {
		instance.clearFiles();
		reload();
	}

	/**
	 * Check the state object to see if it is valid and operational.
	 *
	 * @return 0 if ok; -1 otherwise.
	 */
	public static int getStatus() {
		PropertySet stateStore = getInstance();
		// Locks on the instance, so validation does not overlap toXml or clearFiles on the same
		// store.
		synchronized (stateStore) {
			return stateStore.validate();
		}
	}

	/**
	 * Write a timestamp lock file for this instance. If the file already
	 * exists, it is overwritten.
	 *
	 * @param file Start of the property set storage file name.
	 */
	protected static void writeLockFile(String file) {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		String time = format.format(new Date(System.currentTimeMillis()));
		EcidUtils.writeFile(file + "-proplock.dat", time.getBytes());
	}

	/**
	 * Remove the lock file if it exists.
	 */
	protected static void deleteLockFile(String file) {
		EcidUtils.deleteInternalFile(file + "-proplock.dat");
	}

	/**
	 * Determine if a lock file already exists for this property set.
	 *
	 * @param file Start of name of the property set file.
	 * @return true if lock exists, false if not.
	 */
	protected static boolean lockExists(String file) {
		File theFile = new File(App.instance.getFilesDir(), file + "-proplock.dat");
		return theFile.exists();
	}

	/**
	 * Load a property set by file name. If the content file cannot be loaded,
	 * defaults are requested from the initializer and the result is validated.
	 * <p/>
	 *
	 * @param fileStart Start of file name to use, without the extension.
	 * @return A PropertySet.
	 */
	public static PropertySet load(String fileStart) {
		PropertySet result = new PropertySet(PictureController.getInstance());
		// If the file cannot be loaded, the initializer is given an empty key, then told of the
		// unload, and the defaults are saved through validate.
		if (!result.getRoot().loadProperty(fileStart, true)) {
			result.notifyLoadKey("");
			result.notifyUnload();
			result.validate();
		}
		result.notifyLoad();
		return result;
	}

	/**
	 * Initialize the state store from an XML element.
	 *
	 * @return 0 for OK, -1 for XML parsing error.
	 */
	public int setFromElement(org.w3c.dom.Node element) {
		int result = 0;
		if (element.getNodeType() == Node.ELEMENT_NODE) {
			try {
				getRootNode().readNode(element);
			} catch (Exception ex) {
				Log.d("PropertySet", "setFromElement " + ex);
				Log.d("PropertySet", Log.getStackTraceString(ex));
				result = -1;
			}
		}
		return result;
	}

	/**
	 * Get a property by name, creating it if needed. If its value has another
	 * type, the value is replaced by a new one of the given type.
	 *
	 * @param name  The name to look for. May contain dots to access contained properties.
	 * @param type  Type code the value must have.
	 * @return The property node.
	 */
	protected PropertyNode getOrCreate(String name, int type) {
		PropertyNode node = findProperty(name, true);
		// A type mismatch discards the old value, so, for example, setInt on a string property
		// replaces the string with an integer.
		if (node.getType() != type)
			node.setBackend(PropertyNode.createBackend(type, node.getParentLink()));
		return node;
	}

	/**
	 * Return a property by name. Use a Map style key for accessing
	 * inner properties.
	 *
	 * @param name Name of the property to get.
	 * @param create true to create if no match exists, false to disallow creation of nonexistant key.
	 */
	protected PropertyNode findProperty(String name, boolean create) {
		FieldPath field = new FieldPath(name);
		PropertyNode aroot = getRootNode();
		return aroot.findNode(field, create);
	}

	/**
	 * Link the root node to the root property. Should only be done once, on
     * initialization or when reset.
	 *
     * @param initializer Callback initializer becomes root's initializer.
	 */
	protected void initRoot(ServiceCallback initializer) {
		RootPropertySet propTree = new RootPropertySet();
		propTree.stateStore = this;
		propTree.initializer = initializer;
		root = new PropertyNode(propTree);
		root.dataNode = new FieldPath();

        // The root has no parent cursor and serves as its own host.
        propTree.attach((PropertyNode)null, (PropertyHost)propTree);
	}

	/**
	 * Set the attribute by name with subattribute processing.
	 *
	 * @param name Name of one or more attributes, with dots for nesting.
	 * @param val  Value to set.
	 */
	public void setString(String name, String val) {
		PropertyNode prop = getOrCreate(name, 2);
		prop.setText(val);
	}

	/**
	 * Set the attribute by name with subattribute processing.
	 *
	 * @param name Name of one or more attributes, with dots for nesting.
	 * @param val  Value to set.
	 */
	public void setDate(String name, Date val) {
		PropertyNode prop = getOrCreate(name, 3);
		prop.setDate(val);
	}

	/**
	 * Retrieve the root property set object. This allows access to special handlers,
	 * like callback methods.
	 *
	 * @return The current root property set.
	 */
	public RootPropertySet getRoot() {
		return (RootPropertySet) root.getBackend();
	}

	/**
	 * Retrieve a string value, formatted for the current language code.
	 * If the property does not exist, the result is null.
	 *
	 * @param name Name of the property to search for.
	 * @return Formatted property value.
	 */
	public String getString(String name) {
		// The current language code is passed as the formatter argument, not as a fallback value.
		return getStringOr(name, EcidUtils.getLanguageCode(App.instance));
	}

	/**
	 * Retrieve a string value, formatted by the property using the given argument.
	 *
	 * @param name         Name of the property to search for.
	 * @param defaultValue Argument passed to the value formatter.
	 * @return Formatted property, or null if the property does not exist.
	 */
	public String getStringOr(String name, String defaultValue) {
		String result = null;
		PropertyNode prop = getRootNode().findChild(name);
		if (prop != null) result = prop.getBackend().formatValue(defaultValue);
		return result;
	}

	public void setInt(String name, int val) {
		PropertyNode prop = getOrCreate(name, 1);
		prop.setInt(val);
	}

	/**
	 * Set the flag of an existing property. Does nothing if the property does not exist.
	 *
	 * @param name Name of the property.
	 * @param flag Flag value to set.
	 */
	public void setFlag(String name, boolean flag) {
		PropertyNode prop = findProperty(name, false);
		if (prop != null) {
			prop.masked = flag;
		}
	}

	public int getIntOr(String name, int defVal) {
		int result = defVal;
		PropertyNode child = getRootNode().findChild(name);
		if (child != null) result = child.getBackend().getInt(defVal);
		return result;
	}

	/**
	 * Get the root node of this property set.
	 *
	 * @return Root node. this is the cursor for this property array.
	 */
	public PropertyNode getRootNode() {
		return getRoot().cursor;
	}

	/**
	 * Get an integer object from a property. If returning null, no property
	 * value is defined in this set.
	 *
	 * @param name Name of the property to search for.
	 * @return New integer object, or null if not found.
	 */
	public Integer getInteger(String name) {
		Integer result = null;
		PropertyNode child = getRootNode().findChild(name);
		if (child != null) {
			// A property whose value cannot map to a count gives -1 here, not null.
			result = new Integer(child.getBackend().getInt(-1));
		}
		return result;
	}

	/**
	 * Search a template looking for field names inside curly
	 * braces. The fields are replaced with the contents of the
	 * matching properties, or with a label from the initializer.
	 *
	 * @param basePath Path that names starting with a dot are relative to, or empty for the root.
	 * @param tmpl A text template. Use curly braces to enclose
	 *             names of expandable properties.
	 * @return The expanded string.
	 */
	protected String expandTemplate(String basePath, String tmpl) {
		PropertyNode base = getRootNode();
		if (!TextUtils.isEmpty(basePath)) {
			base = base.findChild(basePath);
		}
		int searchPos = 0;
		while (true) {
			int start = tmpl.indexOf('{', searchPos);
			// An unclosed brace ends expansion, and the rest of the text is returned unchanged.
			if (start < 0) return tmpl;
			int end = tmpl.indexOf('}', start);
			if (end < 0) return tmpl;
			int size = end - start;
			if (size > 1) {
				String name = tmpl.substring(start + 1, end);
				String value = null;
				// Names starting with a dot resolve under basePath, and all others resolve from
				// the root.
				PropertyNode entry = (name.charAt(0) == '.')
						? base.findChild(name)
						: getRootNode().findChild(name);
				if (entry != null) value = entry.getBackend().getText();
				if ((value == null) && (getRoot().initializer != null)) {
					value = getRoot().initializer.getLabel(name, this);
				}
				if (value != null) {
					// After a replacement the search starts again at the same position, so an
					// inserted value that itself holds braces gets expanded too, and a value that
					// contains its own placeholder never ends.
					tmpl = tmpl.substring(0, start) + value + tmpl.substring(end + 1);
				} else searchPos = end + 1;
			} else {
				// no name; leave "{}" in the text and continue after it
				searchPos = end + 1;
			}
		}
	}

	/**
	 * Serialize the contents of the state store to XML.
	 *
	 * @return The XML text, or an empty string on error.
	 */
	public String toXml() {
		synchronized (this) {
			String result = "";
			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				XmlSerializer serializer = factory.newSerializer();
				serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
				StringWriter buf = new StringWriter();
				serializer.setOutput(buf);
				serializer.startDocument("UTF-8", null);
				serializer.text("\n");
				getRootNode().writeXml(serializer, null);
				serializer.endDocument();
				buf.flush();
				result = buf.toString();
			} catch (Exception e) {
				Log.w("PropertySet", "Error generating XML - " + e.toString());
				Log.w("PropertySet", Log.getStackTraceString(e));
			}
			return result;
		}
	}

	/**
	 * Get a boolean value from a property. Non-zeros integer values count as true.
	 *
	 * @param name Name of the property to search for.
	 * @return true if the integer value is non-zero, false if zero or the property does not exist.
	 */
	public boolean getBoolean(String name) {
		return getIntOr(name, 0) != 0;
	}

	/**
	 * Get a Date object from a property.
	 *
	 * @param name Name of the property to search for.
	 * @return New Date object, or null if not found.
	 */
	public Date getDate(String name) {
		Date result = null;
		PropertyNode child = getRootNode().findChild(name);
		if (child != null) {
			result = child.getBackend().getDate();
		}
		return result;
	}

	/**
	 * Get the number of items stored in a map or array. If the retrieved
	 * property is not an array or map, the result is zero.
	 *
	 * @param name The name of the property to get.
	 * @return Number of items, or 0 if this is not a map or array property.
	 */
	public int getSize(String name) {
		int result = 0;
		PropertyNode child = getRootNode().findChild(name);
		if (child != null) {
			XmlValueItem value = child.getBackend();
			if (value instanceof ParentProperty) {
				result = ((ParentProperty) value).getChildCount();
			}
		}
		return result;
	}

	/**
	 * Remove all data files for this object and reinitialize it.
	 */
	public void clearFiles() {
		synchronized (this) {
			String entryName = getRoot().name;
			if (!TextUtils.isEmpty(entryName)) {
				// The root is reset only if the file listing succeeds. A listing failure leaves
				// the records in memory.
				File[] files = App.instance.getFilesDir().listFiles(new PrefixFileFilter(this, entryName));
				if (files != null) {
					for (File nextFile : files) {
						nextFile.delete();
					}
					initRoot(PictureController.getInstance()); // throw away all records
					getRoot().name = entryName; // the new root still saves under this file set
				}
			}
		}
	}

	/**
	 * Return the keys defined in an item.
	 *
	 * @param name Name of the property to search for.
	 * @return Empty array if the map is empty, or a non-container item exists. Otherwise, contains
	 * the list of names from the map.
	 */
	public String[] getKeys(String name) {
		String[] result = null;
		PropertyNode child = getRootNode().findChild(name);
		if ((child != null) && (child.getBackend() instanceof MapPropertySet)) {
			MapPropertySet map = (MapPropertySet) child.getBackend();
			map.load();
			Set keys = map.properties.keySet();
			Iterator it = keys.iterator();
			result = new String[keys.size()];
			for (int i = 0; it.hasNext(); i++) {
				result[i] = (String) it.next();
			}
		}
		// Non-map values, missing properties and empty maps all give an empty array, never null.
		return (result == null) ? new String[0] : result;
	}

	/**
	 * Remove a key (and everything under it) from the property set.
	 *
	 * @param name Name of a key, which could be a single dotted item that might
	 *             be in a more deeply nested tree.
	 * @return 0 if it was found and removed, -15 if not found.
	 */
	public int hasKey(String name) {
		FieldPath steps = new FieldPath(name);
		// The key is removed, not merely tested: 0 means found (and removed), -15 not found.
		return getRootNode().removeNode(steps, false) ? 0 : -15;
	}

	/**
	 * Check the validity of the state object by saving the root.
	 *
	 * @return 0 if ok; -1 otherwise.
	 */
	public int validate() {
		int result = -1;
		// Validity means the root could be saved.
		if (getRoot().saveRoot()) {
			result = 0;
		}
		return result;
	}

	/**
	 * Expand a template from the root of this set.
	 *
	 * @param tmpl Name (or template with nested names) to translate.
	 * @return The expanded string.
	 */
	public String expand(String tmpl) {
		return expandTemplate(null, tmpl);
	}
	/**
	 * Notify the initialization callback that an object is not
	 * currently loaded.
	 */
	public void notifyUnload() {
		if (getRoot().initializer != null)
			getRoot().initializer.onRemoved(this);
	}

	/**
	 * Notify the initialization callback that an object is loaded.
	 */
	public void notifyLoad() {
		if (getRoot().initializer != null)
			getRoot().initializer.onAdded(this);
	}

	public void notifyLoadKey(String key) {
		if (getRoot().initializer != null)
			getRoot().initializer.setLabel(key, this);
	}
}
