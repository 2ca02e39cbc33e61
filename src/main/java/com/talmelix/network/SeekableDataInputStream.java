/*
 * Random-access reader over a byte array: wrap builds one, or null for null data, the constructor
 * marks the start with an unlimited read limit, and seek rewinds to that mark then skips forward.
 */
package com.talmelix.network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SeekableDataInputStream extends DataInputStream {
	protected ByteArrayInputStream source;
	protected byte data[];
	
	protected SeekableDataInputStream(ByteArrayInputStream source) {
		super(source);
		this.source = source;
		mark(Integer.MAX_VALUE);
	}
	
	public static SeekableDataInputStream wrap(byte data[]) {
		SeekableDataInputStream stream;
		if (data == null)
			stream = null;
		else
			stream = new SeekableDataInputStream(new ByteArrayInputStream(data));
		if (stream != null) stream.data = data;
		return stream;
	}
	
	public int getPosition() throws IOException {
		// Bytes consumed so far, for example 10 for a 16-byte array with 6 still available.
		return data.length - available();
	}
	
	public void seek(int position) throws IOException {
		if (position < 0) throw new RuntimeException("Attempt to seek to negative position " + position);
		if (position > data.length) throw new RuntimeException("Attempt to seek past EOF " + position + "/" + data.length);
		reset();
		skip(position);
	}
	
	public byte[] getData() {
		return data;
	}
}
