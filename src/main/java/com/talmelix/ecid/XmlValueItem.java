/*
 * Provides default behaviour for a node of a property tree through a PropertyNode cursor, whose
 * parent, context and dirty flag back getSource, getCursorData, isEditable and begin/finish.
 * findChild and remove walk a FieldPath one step at a time, handing each deeper step to the child
 * node's backend. When a child must be created, the item replaces its cursor's backend with a new
 * one and delegates to it. Value accessors default to no-ops or null. writeElement emits a tag
 * named after getType, with an optional name attribute and masked text.
 */
package com.talmelix.ecid;

import android.text.TextUtils;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

/** Base class for items of a property tree that read and write themselves as XML. */
public abstract class XmlValueItem
{
	PropertyNode cursor;

	/**
	 * An empty remainder means the path ends here, so the cursor itself is returned. Otherwise the
	 * next step is resolved with navigate; a missing child gives null unless create is set, and
	 * the search continues in the child's backend.
	 */
	public PropertyNode findChild(FieldPath descr, boolean create)
	{
		PropertyNode found;
		if (TextUtils.isEmpty(descr.remainder)) {
			found = cursor;
		} else {
			final FieldPath next = descr.next();
			PropertyNode child = navigate(next);
			if (child == null) {
				if (false == create) {
					return null;
				} else {
					child = createChild(next);
				}
			}
			found = child.getBackend().findChild(next, create);
		}
		return found;
	}

	/**
	 * Picks a new backend by whether the step has an index, installs it on the cursor, and lets
	 * that backend create the child.
	 */
	public PropertyNode createChild(FieldPath root) {
		final XmlValueItem required;
		if (root.hasIndex()) {
			required = PropertyNode.createBackend(6, getSource());
		} else {
			required = PropertyNode.createBackend(5, getSource());
		}
		cursor.setBackend(required);
		return required.createChild(root);
	}

	public final boolean isEditable() {
		return cursor.isDirty();
	}

	public RootPropertySet getDocument() {
		return getCursorData().getDocument();
	}

	/**
	 * Starts at the parent, not at the cursor itself, and returns null when no ancestor has a
	 * MapPropertySet backend.
	 */
	public PropertyNode findEnclosingMap() {
		// skip property sets; we only care about maps
		PropertyNode next = cursor;
		do {
			next = next.getParentLink();
		} while (next != null && next.getBackend() instanceof MapPropertySet == false);
		return next;
	}

	/**
	 * An empty remainder clears every child, which throws for plain value items. A last step
	 * removes that child directly. A deeper step is delegated, and a missing intermediate node
	 * gives false.
	 */
	public boolean remove(FieldPath descr, boolean editable) {
		final boolean found;
		if (TextUtils.isEmpty(descr.remainder)) {
			clearChildren();
			found = true;
		} else {
			descr = descr.next();
			if (TextUtils.isEmpty(descr.remainder)) {
				found = removeChildItem(descr);
			} else {
				final PropertyNode child = navigate(descr);
				found = (child != null) ? child.getBackend().remove(descr, editable) : false;
			}
		}
		return found;
	}

	public int getInt(int defaultValue)
	{
		return defaultValue;
	}

	protected void attach(PropertyNode base, PropertyHost state)
	{
		cursor.parent = base;
		cursor.context = state;
	}

	// ================= Property Set Editing API =================

	public PropertyNode navigate(FieldPath state)
	{
		// The base item resolves only an empty-name step, to the enclosing map, and throws at the
		// root. A named step returns null, so findChild creates the child or gives up.
		PropertyNode parent = null;
		if (state != null && state.isNameEmpty()) {
			parent = findEnclosingMap();
			if (parent == null)
				throw new RuntimeException("Attempt to navigate above root " + state);
		}
		return parent;
	}

	public void setInt(int newValue) { }

	public boolean removeChildItem(FieldPath descr)
	{
		throw new RuntimeException("Cannot remove child " + descr + " from Value Item " + this);
	}

	public void clearChildren()
	{
		throw new RuntimeException("Value Items have no children to remove");
	}

	public String formatValue(String fmt)
	{
		return null;
	}

	public void setDate(Date date) { }

	public Date getDate()
	{
		return null;
	}

	public abstract void writeTo(SeekableDataOutputStream osw) throws IOException;

	public abstract void readFrom(SeekableDataInputStream reader) throws IOException;

	/**
	 * Identity by default; subclasses may remap the index.
	 */
	public int adjustIndex(int expectedIndex) { 
		return expectedIndex;
	}

	/**
	 * begin and finish bracket an edit by setting and then clearing the cursor's dirty flag, which
	 * isEditable reports.
	 */
	public final void begin()
	{
		cursor.markDirty();
	}

	public final void finish()
	{
		cursor.clearDirty();
	}

	public abstract int getType();

	public PropertyNode getSource()
	{
		return cursor.parent;
	}

	public PropertyHost getCursorData()
	{
		return cursor.context;
	}

	public final String getText()
	{
		return formatValue(null);
	}

	/**
	 * Null when there is no cursor or no context.
	 */
	public SeekableDataInputStream getContext() {
		return (cursor != null && cursor.context != null) ? cursor.context.getContext() : null;
	}

	// ================= XML Stream Reader / Writer API =================

	public void parse(Node source)
	{
		// Only element nodes carry a value; other node types are ignored.
		switch (source.getNodeType()) {
		case Node.ELEMENT_NODE:
			setText(EcidUtils.getElementText((Element)source));
		}
	}

	public void setText(String txt) { }

	/**
	 * Writes nothing when the text is null, and masks the text through the cursor before writing.
	 */
	public void writeValue(XmlSerializer target) throws IOException
	{
		String contents = getText();
		if (contents != null) {
			target.text(cursor.maskValue(contents));
		}
	}

	/**
	 * With name "x", writes the type's tag with name="x", the value, the closing tag, then a
	 * newline.
	 */
	public void writeElement(XmlSerializer target, String name) throws IOException
	{
		final String tag = PropertyNode.typeNameOf(getType());
		target.startTag(null, tag);
		if (name != null)
			target.attribute(null, "name", name);
		writeValue(target);
		target.endTag(null, tag);
		target.text("\n");
	}

	/**
	 * Returns null instead of throwing when the sibling cannot be read.
	 */
	public static Node nextSibling(Node e)
	{
		Node next = null;
		try {
			next = e.getNextSibling();
		} catch (Exception exx) { }
		return next;
	}
}
