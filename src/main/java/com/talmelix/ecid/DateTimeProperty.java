/*
 * Holds one Date value. setDate and setText store it and call begin(). writeTo and readFrom use a
 * binary form: the raw millisecond time followed by the masked flag, and each ends with finish().
 * As text the value is exchanged in UTC as yyyy-MM-dd'T'HH:mm:ss'Z'.
 */
package com.talmelix.ecid;

import android.util.Log;

import com.talmelix.network.SeekableDataInputStream;
import com.talmelix.network.SeekableDataOutputStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date/time property; persisted as its raw millisecond value.
 */
public class DateTimeProperty extends XmlValueItem
{
	private Date date;

	@Override
	public int getType() 
	{
		return 3;
	}

	@Override
	public String formatValue(String format) 
	{
		// return date in format "2013-09-14T14:36:32Z"
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		// Formatting in GMT matches the zone that setText parses with, so a parsed string such as
		// 2013-09-14T14:36:32Z formats back to the same text.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return dateFormat.format(date);
	}
	
	@Override
	public void writeTo(SeekableDataOutputStream outStream) throws IOException 
	{
		outStream.writeLong(date.getTime());
		outStream.writeBoolean(cursor.masked);
		finish();
	}

	@Override
	public void readFrom(SeekableDataInputStream inStream) throws IOException 
	{
		long rawtime = inStream.readLong();
		date = new Date(rawtime);
		cursor.masked = inStream.readBoolean();
		finish();
	}

	@Override
	public void setDate(Date date)
	{
		this.date = date;
		begin();
	}
	
	@Override
	public void setText(String text)
	{
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		try {
			format.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
			date = format.parse(text);
		} catch (Exception e) {
			Log.w("PropertySet", "Parse error - PropDateTime element has invalid date value");
			// Text that does not match the pattern is logged and stored as null instead of raising
			// an exception.
			date = null;
		}
		begin();
	}
	
	@Override
	public Date getDate() { return date; }
}
