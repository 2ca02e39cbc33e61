/*
 * Base for properties whose value is a block of child data inside the document's binary stream.
 * readFrom records the block's offset and length and skips over it, and subclasses load() it on
 * demand. When the property is editable, writeTo writes freshly built content; otherwise it copies
 * the untouched block byte for byte from the backing stream. parse walks the XML child elements,
 * routing known property tags to child nodes and any other tag to the document.
 */
package com.talmelix.ecid;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class for property object containers such PropertyList, PropertySet, and 
 * LocalizedStringProperty.
 *
 */
public abstract class ParentProperty extends XmlValueItem
{
	protected int dataOffset;
	protected int dataLength;

	public ParentProperty()
	{
	}

	public int getChildCount()
	{
		return 0;
	}

	public PropertyNode addChild(FieldPath name, XmlValueItem value)
	{
		throw new RuntimeException("addChild not defined for " + this);
	}
	
	@Override
	public void writeTo(SeekableDataOutputStream outStream) throws IOException 
	{
		if (isEditable()) {
			load();
			int datalenOffset = outStream.getPosition();
			// A placeholder length is written first because the content length is only known after
			// writeContent runs; writeIntAt patches it, so 40 bytes of content get 40 written back
			// at datalenOffset.
			outStream.writeInt(0);
			outStream.writeBoolean(cursor.masked);
			int startOffset = outStream.getPosition();
			writeContent(outStream);
			int valueLen = outStream.getPosition() - startOffset;
			dataOffset = startOffset;
			dataLength = valueLen;
			outStream.writeIntAt(valueLen, datalenOffset);
			finish();
		} else {
			outStream.writeInt(dataLength);
			outStream.writeBoolean(cursor.masked);
			int baseOffset = outStream.getPosition();
			SeekableDataInputStream inputStream = getContext();
			if (inputStream == null)
				throw new IOException("input Stream can't be opened.");
			outStream.write(inputStream.getData(), dataOffset, dataLength);
			// The copied block now starts at baseOffset in the output, so dataOffset is moved
			// there and reset() drops the cached content.
			dataOffset = baseOffset;
			reset();
		}
	}
	
	public abstract void writeContent(SeekableDataOutputStream outStream) throws IOException;

	@Override
	public void readFrom(SeekableDataInputStream inStream) throws IOException 
	{
		dataLength = inStream.readInt();
		cursor.masked = inStream.readBoolean();
		dataOffset = inStream.getPosition();
		inStream.skip(dataLength);
		finish();
	}

	public abstract boolean load();

	public abstract void reset();

	@Override
	public void parse(Node domElement) 
	{
		if (domElement.getNodeType() == Node.ELEMENT_NODE) {
			load();
			for (Node child = domElement.getFirstChild(); child != null; child = XmlValueItem.nextSibling(child)) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element)child;
					String tagName = element.getTagName();
					int type = PropertyNode.typeCodeOf(tagName);
					if (type != -1) {
						String elemname = element.getAttribute("name");
						PropertyNode node = findChild(new FieldPath(elemname), true);
    					if (node != null) {
    						int mappedType = node.getParentLink().getType(type);
    						// When the tag maps to a different type than the node currently has,
    						// its backend is replaced with one of the new type before parsing.
    						if (node.getType() != mappedType) 
    							node.setBackend(PropertyNode.createBackend(type, node.getParentLink()));
    						node.getBackend().parse(element);
    					}
					} else {
						// assume that it is some proprietary xml element
						getDocument().applyXmlElement(element, tagName);
					}
				}
			}
		}
	}
}
