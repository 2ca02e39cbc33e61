package com.talmelix.ecid;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Reader of the city database file files/cityid.cdl, used by both lookups (com.talmelix.ecid and
 * com.talmelix.cityid CityIdLookup). seek/read give byte access to the 12-byte little-endian
 * index records; setPosition starts a bit reader at a byte offset for the packed tables (names,
 * NPA records, countries). Bits are read most significant first. A var-int is a run of 5-bit
 * groups, each one "more" bit followed by 4 value bits, most significant group first.
 */
public class CityIdDatabase
{
	private static final int BUFFER_SIZE = 512;

	private Context context;
	private RandomAccessFile file;

	// Bit reader state: next byte to load, end of the range (exclusive), current byte and the
	// number of its bits not yet read.
	private long bytePosition;
	private long rangeEnd;
	private int currentByte;
	private int bitsLeft;

	// Read-ahead window of the bit reader.
	private byte buffer[] = new byte[BUFFER_SIZE];
	private long bufferStart = -1;
	private int bufferLength = 0;

	public CityIdDatabase(Context context)
	{
		this.context = context;
	}

	/**
	 * Copies the APK asset to files/<fileName> unless that file already exists.
	 * Throws when neither exists, so the database is then unavailable.
	 */
	public void installAsset(String assetName, String fileName) throws IOException
	{
		File target = context.getFileStreamPath(fileName);
		if (target.exists())
		{
			return;
		}
		InputStream in = context.getAssets().open(assetName);
		OutputStream out = null;
		try
		{
			out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			byte copyBuffer[] = new byte[4096];
			int count;
			while ((count = in.read(copyBuffer)) > 0)
			{
				out.write(copyBuffer, 0, count);
			}
			out.close();
			out = null;
		}
		catch (IOException e)
		{
			// A partly written copy would be taken for the database next time.
			if (out != null)
			{
				out.close();
			}
			target.delete();
			throw e;
		}
		finally
		{
			in.close();
		}
	}

	/** Opens files/<fileName> for reading. */
	public void open(String fileName) throws IOException
	{
		file = new RandomAccessFile(context.getFileStreamPath(fileName), "r");
		bufferStart = -1;
		bufferLength = 0;
	}

	public void close() throws IOException
	{
		if (file != null)
		{
			file.close();
			file = null;
		}
	}

	/** Moves the byte read position to the absolute offset. */
	public void seek(int offset) throws IOException
	{
		file.seek(offset);
	}

	/** Reads up to length bytes at the byte read position; returns the number read. */
	public int read(byte data[], int offset, int length) throws IOException
	{
		int total = 0;
		while (total < length)
		{
			int count = file.read(data, offset + total, length - total);
			if (count < 0)
			{
				break;
			}
			total += count;
		}
		return total;
	}

	/**
	 * Starts bit reading at byte offset. length is the size of the range in bytes; 0 means up to
	 * the end of the file.
	 */
	public void setPosition(int offset, int length) throws IOException
	{
		bytePosition = offset;
		rangeEnd = (length > 0) ? (long) offset + length : file.length();
		bitsLeft = 0;
	}

	/** Reads the next count bits (at most 31), most significant first. */
	public int readBits(int count) throws IOException
	{
		int value = 0;
		while (count > 0)
		{
			if (bitsLeft == 0)
			{
				currentByte = nextByte();
				bitsLeft = 8;
			}
			int take = (count < bitsLeft) ? count : bitsLeft;
			int shift = bitsLeft - take;
			value = (value << take) | ((currentByte >> shift) & ((1 << take) - 1));
			bitsLeft -= take;
			count -= take;
		}
		return value;
	}

	/** Reads a var-int: 5-bit groups of a "more" bit and 4 value bits. */
	public int readVarInt() throws IOException
	{
		int value = 0;
		int group;
		do
		{
			group = readBits(5);
			value = (value << 4) | (group & 0x0F);
		}
		while ((group & 0x10) != 0);
		return value;
	}

	private int nextByte() throws IOException
	{
		if (bytePosition >= rangeEnd)
		{
			throw new EOFException("end of CityID database range");
		}
		if (bufferStart < 0 || bytePosition < bufferStart || bytePosition >= bufferStart + bufferLength)
		{
			file.seek(bytePosition);
			bufferStart = bytePosition;
			bufferLength = read(buffer, 0, BUFFER_SIZE);
			if (bufferLength <= 0)
			{
				bufferStart = -1;
				throw new EOFException("end of CityID database file");
			}
		}
		return buffer[(int) (bytePosition++ - bufferStart)] & 0xFF;
	}
}
