/*
 * DataOutputStream over a SeekableByteArrayOutputStream, so fixed-size fields written earlier,
 * such as a length, can be patched once later data is known.
 */
package com.talmelix.network;

import java.io.DataOutputStream;
import java.io.IOException;

public class SeekableDataOutputStream extends DataOutputStream {

	protected SeekableByteArrayOutputStream sink;

	protected SeekableDataOutputStream(SeekableByteArrayOutputStream sink) {
		super(sink);
		this.sink = sink;
	}
	
	public static SeekableDataOutputStream create() {
		SeekableByteArrayOutputStream sink = new SeekableByteArrayOutputStream();
		return new SeekableDataOutputStream(sink);
	}
	
	public void seek(int length) {
		sink.seek(length);
	}

	/**
	 * Saves the write point, overwrites four big-endian bytes at position, then restores the write
	 * point so appending continues where it left off.
	 */
	public void writeIntAt(int value, int position) throws IOException {
		int currentPos = getPosition();
		seek(position);
		writeInt(value);
		seek(currentPos);
	}
	
	public int getPosition() {
		return sink.getPosition();
	}
	
	public void writeByteAt(int value, int position) throws IOException {
		int currentPos = getPosition();
		seek(position);
		write(value);
		seek(currentPos);
	}
	
	public byte[] toByteArray() {
		return sink.toByteArray();
	}
}
