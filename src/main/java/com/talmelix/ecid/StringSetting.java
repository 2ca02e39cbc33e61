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
	public int mapCount(int count) {
		// A value that is not a whole number leaves the caller's count as is; for example "12"
		// gives 12, while "abc" returns count unchanged.
		try {
			count = Integer.parseInt(value);
		} catch (Exception ex) {
		}
		return count;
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
