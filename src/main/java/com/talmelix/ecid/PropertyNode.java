/*
 * A node in a typed property tree that forwards value access, XML and stream serialization and
 * child lookup to its XmlValueItem backend, whose cursor points back at this node. Type names and
 * numeric codes are paired by index in two parallel arrays, and createBackend picks a backend
 * class from a code. A dirty flag set on change propagates up through parent links, and
 * expandTemplate fills {expression} placeholders from nodes or the document's initializer.
 */
package com.talmelix.ecid;

import android.text.TextUtils;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public final class PropertyNode {

	/**
	 * typeNames[i] is the name for typeCodes[i], so the two arrays must keep the same length and
	 * order.
	 */
	public static final String[] typeNames = { "PropInt", "PropString",
			"PropDateTime", "PropLocString", "PropDictionary", "PropArray",
			"PropNull", "PropDictionary", "PropArray", "ClientProperties" };

	public static final int[] typeCodes = { 1, 2, 3, 4, 5, 6, 255, 8, 7, 0 };

	protected PropertyNode parent;

	protected PropertyHost context;

	protected FieldPath dataNode;

	private boolean dirty = false;

	public boolean masked = false;

	protected XmlValueItem backend;

	public PropertyNode() {
		this.backend = new DefaultPropertySet();
	}

	/**
	 * The backend gets its cursor set to this node; parent is still null here, so markDirty flags
	 * only this node.
	 */
	public PropertyNode(final XmlValueItem backend) {
		this.backend = backend;
		backend.cursor = this;
		this.markDirty();
	}

	/**
	 * Example: "PropNull" sits at index 6, inside the first seven entries, and returns 255;
	 * "ClientProperties" returns -1.
	 */
	public static int typeCodeOf(final String objectTypeName) {
		// the last three names are never matched here
		for (int i = 0; i < typeNames.length - 3; ++i) {
			if (typeNames[i].equals(objectTypeName)) {
				return typeCodes[i];
			}
		}

		return -1;
	}

	/**
	 * The code comes from the cursor node's backend through adjustIndex, not from sourceType
	 * directly; codes outside the listed cases give null.
	 */
	protected static XmlValueItem createBackend(int sourceType,
			final PropertyNode cursorNode) {

		switch (cursorNode.getType(sourceType)) {
		case 1:
			return new IntPropertySet();
		case 2:
			return new StringSetting();
		case 3:
			return new DateTimeProperty();
		case 4:
			return new LocalizedStringProperty();
		case 5:
			return new MapPropertySet();
		case 6:
			return new ArrayProperty();
		case 255:
			return new DefaultPropertySet();
		case 7:
			return new FilePropertySet();
		case 8:
			return new PersistentPropertySet();
		case 0:
			return new RootPropertySet();
		}

		return null;
	}

	/**
	 * Scans all ten codes in order, e.g. 7 yields "PropArray" from index 8 and 0 yields
	 * "ClientProperties"; an unlisted code yields "Unknown".
	 */
	public static String typeNameOf(final int objectType) {
		for (int i = 0, typeNamesLength = typeNames.length; i < typeNamesLength; ++i) {
			if (typeCodes[i] == objectType) {
				return typeNames[i];
			}
		}

		return "Unknown";
	}

	public int getIntProperty(final String childName, final int defaultValue) {
		final PropertyNode matchingChild = findChild(childName);
		return (matchingChild != null) ? matchingChild.getBackend().getInt(
				defaultValue) : defaultValue;
	}

	public final XmlValueItem getBackend() {
		return backend;
	}

	/**
	 * Requires a parent, because the new backend is attached with this.parent.context; the old
	 * backend is unlinked from this node and returned.
	 */
	public final XmlValueItem setBackend(final XmlValueItem backendNode) {
		final XmlValueItem backend1 = backend;
		backend1.cursor = null;
		backend = backendNode;

		backendNode.cursor = this;
		backendNode.attach(this.parent, this.parent.context);
		this.markDirty();
		return backend1;
	}

	public final PropertyNode findNode(final FieldPath findCursor,
			final boolean matchAny) {
		return backend.findChild(findCursor, matchAny);
	}

	/**
	 * With no matching child the result is null; defaultValue only reaches the child's
	 * formatValue.
	 */
	public String getStringProperty(final String childName,
			final String defaultValue) {
		final PropertyNode matchingChild = findChild(childName);
		return (matchingChild != null) ? matchingChild.getBackend()
				.formatValue(defaultValue) : null;
	}

	public final void writeTo(SeekableDataOutputStream dataStream)
			throws IOException {
		backend.writeTo(dataStream);
	}

	public final void readFrom(SeekableDataInputStream dataStream)
			throws IOException {
		backend.readFrom(dataStream);
	}

	protected final void attach(final PropertyNode parent,
			final PropertyHost context) {
		backend.attach(parent, context);
	}

	public final void setDate(Date date) {
		backend.setDate(date);
	}

	public final void readNode(final Node source) {
		backend.parse(source);
	}

	public final void writeXml(final XmlSerializer target, final String tagName)
			throws IOException {
		backend.writeElement(target, tagName);
	}

	public int getType(int originType) {
		return backend.adjustIndex(originType);
	}

	public final PropertyNode findChild(final String targetKey) {
		return this.findNode(new FieldPath(targetKey), false);
	}

	public RootPropertySet getContextNode() {
		return context.getDocument();
	}

	public final boolean removeNode(final FieldPath pathRef,
			final boolean matchAny) {
		return backend.remove(pathRef, matchAny);
	}

	/**
	 * Returns the node that owns the document root reached through the context, which can differ
	 * from the parent field returned by getParentLink.
	 */
	public PropertyNode getParentNode() {
		return getContextNode().cursor;
	}

	/**
	 * Keeps the length, so "abc" becomes "***" when masked.
	 */
	protected final String maskValue(final String sourceValue) {
		if (masked) {
			final int len = sourceValue.length();
			final char[] mask = new char[len];
			for (int i = 0; i < len; i++) {
				mask[i] = '*';
			}
			return new String(mask);
		}
		return sourceValue;
	}

	public final void setInt(int newValue) {
		backend.setInt(newValue);
	}

	public final int getType() {
		return backend.getType();
	}

	public final String getValue(final String optKey) {
		return backend.formatValue(optKey);
	}

	public final PropertyNode getParentLink() {
		return parent;
	}

	/**
	 * An expression starting with '.' is looked up on this node, any other on the node from
	 * getParentNode(); a missing node or null text falls back to the document initializer's
	 * getLabel.
	 */
	public String expandTemplate(String template) {
		if (TextUtils.isEmpty(template)) {
			return template;
		}
		PropertyNode node;
		int pos = 0;

		while ((pos = template.indexOf('{', pos)) >= 0) {
			int endPos = template.indexOf('}', pos);
			// A '{' with no later '}' ends expansion and leaves the rest unchanged.
			if (endPos < 0) {
				break;
			}
			if ((endPos - pos) <= 1) {
				// empty braces are left as they are
				pos = endPos + 1;
				continue;
			}
			String expression = template.substring(pos + 1, endPos);
			String resolvedValue = null;

			if (expression.charAt(0) == '.') {
				node = this.findChild(expression);
			} else {
				node = getParentNode().findChild(expression);
			}

			if (node != null) {
				resolvedValue = node.getBackend().getText();
			}

			if (resolvedValue == null && getContextNode().initializer != null) {
				// Fall back to the document's resolver
				resolvedValue = getContextNode().initializer.getLabel(
						expression, getContextNode().stateStore);
			}
			// Unresolved placeholders stay as written and scanning resumes after their '}';
			// resolved ones are spliced in without advancing pos, so substituted text is scanned
			// again. Example: "Hi {name}!" with name resolving to "Bob" gives "Hi Bob!".
			if (resolvedValue == null) {
				pos = endPos + 1;
				continue;
			}

			// Splice the value into the original template
			template = template.substring(0, pos) + resolvedValue
					+ template.substring(endPos + 1);
		}
		return template;
	}

	public final String getDefaultValue() {
		return getValue(null);
	}

	/**
	 * The device language code is passed as the key to the child's formatValue; null comes back
	 * when no such child exists.
	 */
	public String getLocalizedValue(final String childName) {
		return getStringProperty(childName, EcidUtils.getLanguageCode(App.instance));
	}

	/**
	 * Walks up parent links so each ancestor is flagged, while clearDirty resets only this node.
	 */
	public final void markDirty() {
		dirty = true;
		if (parent != null) {
			parent.markDirty();
		}
	}

	public final void setText(String newValue) {
		backend.setText(newValue);
	}

	public final void clearDirty() {
		dirty = false;
	}
	
	public final boolean isDirty() {
		return dirty;
	}
}
