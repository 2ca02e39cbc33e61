package com.talmelix.ecid;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;

public class StringSetting extends XmlValueItem {
	private String value;

	@Override
	public int getType() { return 2; }

	@Override
	public String formatValue(String value) {
		return this.value;
	}

	@Override
	public void writeTo(SeekableDataOutputStream dos) throws IOException {
		// The value is written before the flag, and readFrom reads them back in that order.
		dos.writeUTF(value);

		dos.writeBoolean(cursor.masked);

		finish();
	}

	@Override
	public void readFrom(SeekableDataInputStream dis) throws IOException {
		value = dis.readUTF();

		cursor.masked = dis.readBoolean();

		finish();
	}

	@Override
	public int getInt(int defaultValue) {
		// A value that is not a whole number gives the caller's default; for example "12"
		// gives 12, while "abc" returns defaultValue unchanged.
		try {
			defaultValue = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		return defaultValue;
	}

	@Override
	public void setText(String text) {
		value = text;

		begin();
	}

	@Override
	public void setInt(int newValue) {
		value = Integer.toString(newValue);

		begin();
	}
}
