/*
 * Stores one string per language code in a map that is filled lazily from the document's backing
 * stream. The inherited readFrom only records where the serialized pairs sit, and this class then
 * clears fullyLoaded. lazyLoad later seeks to that position and reads UTF key/value pairs,
 * stopping early once a wanted language is found. formatValue falls back from the requested
 * language to English and then to any entry. putString, parse and writeValue first load every
 * pair, so existing entries are not lost.
 */
package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class LocalizedStringProperty extends ParentProperty
{
	protected HashMap<String, String> strings;
	protected boolean fullyLoaded = false;
	
	@Override
	public int getType() 
	{
		return 4;
	}

	@Override
	public String formatValue(String format) 
	{
		// A non-null format argument is taken as the language code. Otherwise the app's current
		// language is used, or "en" if that is null.
		String currentLang = format == null ? EcidUtils.getLanguageCode(App.instance) : format;
		if (currentLang == null)
			currentLang = "en";
		String value = null;
		if (strings != null) 
			value = (String)strings.get(currentLang);
		if (value == null) {
			if (!fullyLoaded) {
				// A partial load stops at the wanted language. For example, asking for "fr" reads
				// pairs up to the "fr" key, and fullyLoaded stays false unless that read reached
				// the end of the data.
				lazyLoad(currentLang);
				value = (String)strings.get(currentLang);
			}
			if (value == null) {
				if (!fullyLoaded) {
					lazyLoad(null);
				}
				// The English and any-entry fallbacks are tried only after a full load. The
				// any-entry choice follows HashMap iteration order, so which entry it picks is not
				// fixed.
				value = (String)strings.get("en");
				if (value == null) {
					Iterator keys = strings.keySet().iterator();
					if (keys.hasNext()) {
						Object key = keys.next();
						value = (String)strings.get(key);
					}
				}
			}
		}
		return value;
	}
	
	@Override
	public void readFrom(SeekableDataInputStream inStream) throws IOException 
	{
		super.readFrom(inStream);
		fullyLoaded = false;
	}

	public void putString(String value, String lang)
	{
    	// we need to make sure all values are loaded before we add a new one otherwise
    	// the others will be missed when the object is written and out of sync.
    	lazyLoad(null);
    	strings.put(lang, value);
    	begin();
	}

	@Override
	public void parse(Node domElement) 
	{
		if (domElement.getNodeType() == Node.ELEMENT_NODE) {
			lazyLoad(null);
			for (Node child = domElement.getFirstChild(); child != null; child = XmlValueItem.nextSibling(child)) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("LString")) {
					Element element = (Element)child;
					String lang = element.getAttribute("name");
					putString(EcidUtils.getElementText(element), lang);
				}
			}
		}
	}

	@Override
	public void writeValue(XmlSerializer serializer) throws IOException
	{
		lazyLoad(null);
		for (Map.Entry<String, String> entry : strings.entrySet()) {
			serializer.startTag(null, "LString");
			serializer.attribute(null, "name", entry.getKey());
			serializer.text(cursor.maskValue(entry.getValue()));
			serializer.endTag(null, "LString");
		}
	}
	
	@Override
	public void writeContent(SeekableDataOutputStream outStream) throws IOException 
	{
		// ParentProperty.writeTo calls load() before this method runs, so the map already holds
		// every pair when they are written.
		for (Map.Entry<String, String> entry : strings.entrySet()) {
			outStream.writeUTF(entry.getKey());
			outStream.writeUTF(entry.getValue());
		}
		finish();
	}
	
	protected boolean lazyLoad(String localename)
	{
	    synchronized (getDocument().stateStore) {
	        if (strings == null)
	        	strings = new HashMap<>();
	    	// When isEditable() is true, nothing is read from the stream. The lock on the
	    	// document's stateStore makes concurrent loads take turns.
	    	if (!fullyLoaded && !isEditable()) {
	    		try {
	    			SeekableDataInputStream inputStream = getContext();
	    			if (inputStream != null) {
	    				inputStream.seek(dataOffset);
	    				int startOffset = dataOffset;
	    				int endOffset = startOffset + dataLength;
	    				int i = 0;
	    				while (inputStream.getPosition() < endOffset) {
	    					String key = inputStream.readUTF();
	    					String value = inputStream.readUTF();
	    					i++;
	    					strings.put(key, value);
	    					// The language match here ignores case, while formatValue's map
	    					// lookups are exact.
	    					if (localename != null && localename.equalsIgnoreCase(key))
	    						break;
	    				}
	    				// Only a read that reached the end of this value's data has every pair,
	    				// so only then is the map marked complete.
	    				if (localename == null || inputStream.getPosition() >= endOffset)
	    					fullyLoaded = true;
	    			} else {
	    				// No backing stream means nothing could be loaded, so this reports false
	    				// and leaves the map as it was.
	    				return false;
	    			}
	    		} catch (IOException exception) {
	    			Log.w("PropertySet", "lazyLoad Exception " + exception);
	    			Log.w("PropertySet", Log.getStackTraceString(exception));
	    			return false;
	    		}
	    	}
	    	return true;
	    }
	}

	@Override
	public void reset()
	{
		strings = null;
		fullyLoaded = false;
	}

	@Override
	public boolean load()
	{
	    synchronized (getDocument().stateStore) {
	        return lazyLoad(null);
	    }
	}
}
