/*
 * Lets writes go back over earlier bytes: position tracks the highest count reached, and seek
 * moves the write point anywhere from 0 to that mark.
 */
package com.talmelix.network;

import java.io.ByteArrayOutputStream;

public class SeekableByteArrayOutputStream extends ByteArrayOutputStream {
	protected int position = 0;
	
	int getPosition() {
		if (count > this.position) this.position = count;
		return count;
	}
	
	void seek(int length) {
		if (count > this.position) this.position = count;
		if (length < 0) 
			throw new RuntimeException("Attempt to seek to negative position " + length);
		if (length > this.position) 
			throw new RuntimeException("Attempt to seek past last written position " + length + "/" + this.position);
		count = length;
	}
}
