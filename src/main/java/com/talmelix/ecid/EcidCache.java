/*
 * Persists caller ID entries and three small side lists in the app's private files directory, with
 * one lock object per file. Rows live in one random-access file of 201 fixed slots of 215 bytes
 * each (207 data bytes plus a CRC32 of them stored as a long), and bit 0 of a slot's first byte
 * marks it as in use. Row methods call ensureRowFile to create the zero-filled file on demand, and
 * upgradeRowFile recognises older slot sizes by file length and rewrites their rows in the current
 * layout. The FnF and block picture lists are loaded once into memory and rewritten whole on each
 * change, while the PIM list is read from its file on every call. Callers get the single instance
 * through getInstance, and updateNotification links the PIM list to the row cache by looking up
 * the first PIM number's row.
 */
package com.talmelix.ecid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.ecid.rps.JobContainer;
import com.talmelix.ecid.rps.PictureFetchJob;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * On-device cache for caller ID data.
 * Rows are kept as fixed size records in a single file. The FnF list, the block picture list
 * and the PIM entry list are kept in separate files.
 */
public class EcidCache implements Constants
{
    /**
     * Created lazily by getInstance; the Context given on that first call is kept in the instance,
     * and contexts passed to later getInstance calls are ignored.
     */
    static EcidCache instance = null;
    protected Context context = null;
    /**
     * Directory that openRowFile and ensureRowFile resolve cache_rows against; it is the same
     * directory context.openFileOutput writes into in createRowFile, so both paths name one file.
     */
    protected File filesDir = null;
    /**
     * Guards every read and write of cache_rows; it is taken re-entrantly, for example when a CRC
     * mismatch inside getRow calls clearRow, or when upgradeRowFile calls saveRow.
     */
    protected Object rowLock = null;
    /**
     * Guards cache_pim; the PIM list has no in-memory copy, so this lock only serialises file
     * reads and rewrites.
     */
    protected Object pimLock = null;
    /**
     * Guards both the cache_fnf file and the fnfList field.
     */
    protected Object fnfLock = null;
    /**
     * Guards both the cache_blockpicture file and the blockPictures field.
     */
    protected Object blockLock = null;
    /**
     * Null until loadFnf first runs, then the in-memory copy of cache_fnf in file order; read or
     * replace it only while holding fnfLock.
     */
    protected ArrayList fnfList = null;
    /**
     * Null until loadBlockPictures first runs; keys are the blocked numbers and every value is the
     * empty string, so only key membership matters. Access it only while holding blockLock.
     */
    protected HashMap blockPictures = null;

    /**
     * createRowFile writes it right after the 43215 slot bytes and follows it with one byte of
     * value 1; setExtraString truncates the file at 43215 and so removes it.
     */
    protected static final byte[] trailer = new byte[]{1, 2, 67, -127}; // Marker written after the row data

    EcidCache(Context context)
    {
        // Package-private so callers go through getInstance; the four lock objects are created
        // once here and never reassigned in this class, which every synchronized block relies on.
        this.context = context;
        this.filesDir = this.context.getFilesDir();
        this.rowLock = new Object();
        this.pimLock = new Object();
        this.fnfLock = new Object();
        this.blockLock = new Object();
    }

    private int utf8Boundary(byte[] data, int len)
    {
    	// Returns how many leading bytes of data fit in len without cutting a multi-byte UTF-8
    	// character. When data is longer, x starts at index len, the first byte that would be
    	// dropped, and backs up over continuation bytes (top bits 10) to the lead byte of that
    	// character. Example: len 131 and a character in bytes 130 and 131 gives x 131, a
    	// continuation byte, then 130, a lead byte, so 130 bytes are kept.
    	if (data.length > len) { // Need to trim it
    		int x = len;
    		while (x >= 0 && (data[x] & 0xC0) == 0x80) {
    			x--;
    		}
    		return x;
    	} else {
    		return data.length;
    	}
    }

    /**
     * The instance is checked and created under the class lock.
     */
    public static synchronized EcidCache getInstance(Context context)
    {
    	// The class-level lock makes the null check and the creation one step, so concurrent first
    	// calls still end up sharing a single instance.
    	if (instance == null)
    		instance = new EcidCache(context);
    	return instance;
    }

    /**
     * Reads a row stored in the oldest (198 byte) row format.
     */
    private CallerIdEntry readRowV1(RandomAccessFile stream, int row)
    {
        // The stream must already sit at the start of the slot; V1 slots hold 198 data bytes plus
        // an 8-byte CRC, 206 in all. Returns null for an unused slot, a CRC mismatch, or any read
        // or decode error.
        CallerIdEntry cid = null;
        try
        {
            cid = new CallerIdEntry();
            cid.rowNumber = row;
            CRC32 crc = new CRC32();
            // Read in a block of data at once
            byte[] bytes = new byte[198];
            // A short read is treated as end of file; the IOException is caught below and the
            // method returns null.
            if(stream.read(bytes) < bytes.length)
            {
                throw new IOException("Unexpected EOF");
            }
            // V1 has no second flags byte, so each field sits one byte earlier than in V2 and V3:
            // phone at 1, timestamps at 31, 39 and 47, picture id at 55 and the four string
            // lengths at 71 to 74.
            byte flags1 = bytes[0];
            // An unused slot returns before the CRC long is read, leaving the stream mid-slot;
            // callers seek to each slot before reading it.
            if((flags1 & 1) == 0)
            {
                cid = null;
            }
            else
            {
                // The CRC covers only the 198 data bytes and is compared with the long stored
                // right after them; a mismatch calls clearRow for this row number and drops the
                // entry.
                crc.update(bytes);
                long l = stream.readLong();
                if(l != crc.getValue())
                {
                    Log.e("ECIDCache", (new StringBuilder()).append("CRC mismatch when reading row #").append(row).append(", remove").toString());
                    clearRow(row);
                    cid = null;
                }
                else
                {
                    if((flags1 & 1) != 0)
                        cid.phoneNumber = readString(bytes, 1, 30);
                    if((flags1 & 2) != 0)
                        cid.inNetwork = true;
                    if((flags1 & 128) != 0) {
                        cid.cnamFiltered = true;
                    }
                    // Timestamps are big-endian millisecond values; zero means unset and leaves
                    // the matching Time field null.
                    long timestamp1 = readLong(bytes, 31);
                    if(timestamp1 > 0L)
                    {
                        cid.createTime = new Time();
                        cid.createTime.set(timestamp1);
                    }
                    long timestamp2 = readLong(bytes, 39);
                    if(timestamp2 > 0L)
                    {
                        cid.lastCallTime = new Time();
                        cid.lastCallTime.set(timestamp2);
                    }
                    long timestamp3 = readLong(bytes, 47);
                    if(timestamp3 > 0L)
                    {
                        cid.lastRefreshTime = new Time();
                        cid.lastRefreshTime.set(timestamp3);
                    }
                    int pos1 = 55;
                    if((flags1 & 4) != 0)
                        cid.pictureId = readString(bytes, pos1, 16);
                    // Variable-length strings start at 75 and follow one another in the order
                    // name, last name, first name, business name, each length taken from its own
                    // byte; unread1 tracks what remains of the 123-byte string area.
                    pos1 = 75;
                    int unread1 = bytes.length - pos1;
                    byte name_len = bytes[pos1 - 4];
                    if((flags1 & 8) != 0) {
                        // A length larger than what remains is treated as corruption; the
                        // IOException makes the whole row read return null.
                        if(name_len > unread1) {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(name_len).append(")").toString());
                        }
                        // A zero length gives an empty string rather than null, so a field whose
                        // flag is set is non-null after a good read.
                        cid.name = name_len <= 0 ? "" : new String(bytes, pos1, name_len, "UTF-8");
                        unread1 -= name_len;
                        pos1 += name_len;
                    }
                    byte last_len = bytes[72];
                    if((flags1 & 32) != 0) {
                        if(last_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(last_len).append(")").toString());
                        }
                        cid.lastName = last_len <= 0 ? "" : new String(bytes, pos1, last_len, "UTF-8");
                        unread1 -= last_len;
                        pos1 += last_len;
                    }
                    byte first_len = bytes[73];
                    if((flags1 & 16) != 0) {
                        if(first_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(first_len).append(")").toString());
                        }
                        cid.firstName = first_len <= 0 ? "" : new String(bytes, pos1, first_len, "UTF-8");
                        pos1 += first_len;
                        unread1 -= first_len;
                    }
                    byte buisness_len = bytes[74];
                    if((flags1 & 64) != 0)
                    {
                        if(buisness_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(buisness_len).append(")").toString());
                        }
                        cid.businessName = buisness_len <= 0 ? "" : new String(bytes, pos1, buisness_len, "UTF-8");
                        unread1 -= buisness_len;
                        pos1 += buisness_len;
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Ignore the bad row
            Log.e("ECIDCache", "Error reading from stream");
            e.printStackTrace();
            return null;
        }
        return cid;
    }

    /**
     * Reads a zero-terminated UTF-8 string from a fixed size field.
     */
    private String readString(byte[] bytes, int offset, int len)
    throws UnsupportedEncodingException
    {
        // Copies from offset until the first zero byte or len bytes, whichever comes first, so a
        // value filling the whole field needs no terminator. Example: "12345" followed by zeros in
        // a 30-byte field decodes 5 bytes.
        int zeroPos = offset + len;
        int count = 0;
        for(int i = offset; i < zeroPos; i++)
        {
            if(bytes[i] == 0)
                break;
            count++;
        }

        return count <= 0 ? "" : new String(bytes, offset, count, "UTF-8");
    }

    private void putLong(long value, byte[] bytes, int pos)
    {
        // Writes value big-endian into bytes[pos..pos+7]: the index starts at the last byte and
        // moves back while the value shifts right eight bits per byte, so the lowest byte lands at
        // pos+7. Example: 0x0102 stores 0x02 at pos+7, 0x01 at pos+6 and zeros in the six bytes
        // before them; readLong reverses this.
        pos += 7;
        bytes[pos--] = (byte)(int)(value & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
        bytes[pos--] = (byte)(int)((value >>= 8) & 255L);
    }

    /**
     * Writes the entry to a stream
     */
    private void writeRow(RandomAccessFile stream, CallerIdEntry entry)
    {
        // Builds the 207-byte V3 image of the entry in memory, then writes it followed by its
        // CRC32 as a long, 215 bytes in total, at the stream's current position; saveRow seeks to
        // the slot first.
        CRC32 crc = new CRC32();
        byte[] bytes = new byte[207];
        // flags1 bits: 1 phone present (also the in-use mark every scan tests), 2 inNetwork, 4
        // pictureId, 8 name, 16 firstName, 32 lastName, 64 businessName, 128 cnamFiltered; the
        // three readers decode the same bits.
        int flags1 = 0;
        if(entry.phoneNumber != null)
            flags1 |= 1;
        if(entry.inNetwork)
            flags1 |= 2;
        if(entry.cnamFiltered)
            flags1 |= 128;
        if(entry.pictureId != null)
            flags1 |= 4;
        if(entry.name != null)
            flags1 |= 8;
        if(entry.lastName != null)
            flags1 |= 32;
        if(entry.firstName != null)
            flags1 |= 16;
        if(entry.businessName != null)
            flags1 |= 64;

        // flags2 is the byte at offset 1, present only in the V2 and V3 layouts; bit 1 carries
        // a2c.
        int flags2 = 0;
        if (entry.a2c)
        	flags2 |= 1;
        bytes[0] = (byte)(flags1 & 255);
        bytes[1] = (byte)(flags2 & 255);
        // Fixed fields: phone at 2..31, three timestamps at 32, 40 and 48 (zero when the Time is
        // null), picture id at 56..71; putString cuts values to the field size and pads with
        // zeros.
        putString(entry.phoneNumber, bytes, 2, 30);
        long timestamp = 0L;
        if(entry.createTime != null)
            timestamp = entry.createTime.toMillis(false);
        putLong(timestamp, bytes, 32);
        timestamp = 0L;
        if(entry.lastCallTime != null)
            timestamp = entry.lastCallTime.toMillis(false);
        putLong(timestamp, bytes, 40);
        timestamp = 0L;
        if(entry.lastRefreshTime != null)
            timestamp = entry.lastRefreshTime.toMillis(false);
        putLong(timestamp, bytes, 48);
        putString(entry.pictureId, bytes, 56, 16);
        // The four string lengths go in bytes 72 to 75 and the strings share bytes 76 to 206, 131
        // bytes, filled in the order name, last name, first name, business name. unwritten is the
        // space left, so a long name leaves less room for later strings. Example: a 100-byte name
        // leaves 31 bytes, so a 40-byte last name is cut to at most 31 at a character boundary.
        int pos = 76;
        int unwritten = 131;
        int name_len = 0;
        int last_len = 0;
        int first_len = 0;
        int buisness_len = 0;
        byte name_bytes[] = null, last_bytes[] = null, first_bytes[] = null, buis_bytes[] = null;
        try{
        	if (entry.name != null)
        		name_bytes = entry.name.getBytes("UTF-8");
        }catch(Exception e){}
        if (name_bytes != null)
        	name_len = utf8Boundary(name_bytes,unwritten);
        // Each length fits in one byte because it is at most 131; the V2 and V3 readers mask it
        // with 0xFF, so values 128 to 131 read back correctly.
        bytes[pos - 4] = (byte)name_len;
        if(name_len > 0) {
        	for (int x = 0; x < name_len; x++) {
        		bytes[pos++] = name_bytes[x];
        	}
            // Computed from the full 131 rather than decremented, which gives the same value
            // because the name is the first string placed.
            unwritten = 131-name_len;
        }
        try{
        	if (entry.lastName != null)
        		last_bytes = entry.lastName.getBytes("UTF-8");
        }catch(Exception e){}
        if (last_bytes != null)
        	last_len = utf8Boundary(last_bytes,unwritten);
        bytes[73] = (byte)last_len;
        if(last_len > 0) {
        	for (int x = 0; x < last_len; x++) {
        		bytes[pos++] = last_bytes[x];
        	}
            unwritten -= last_len;
        }
        try {
        	if (entry.firstName != null)
        		first_bytes = entry.firstName.getBytes("UTF-8");
        }catch(Exception e){}
        if (first_bytes != null)
        	first_len = utf8Boundary(first_bytes,unwritten);
        bytes[74] = (byte)first_len;
        if(first_len > 0) {
        	for (int x = 0; x < first_len; x++) {
        		bytes[pos++] = first_bytes[x];
        	}
            unwritten -= first_len;
        }
        try {
        	if (entry.businessName != null)
        		buis_bytes = entry.businessName.getBytes("UTF-8");
        }catch(Exception e){}
        if (buis_bytes != null)
        	buisness_len = utf8Boundary(buis_bytes,unwritten);
        bytes[75] = (byte)buisness_len;
        if(buisness_len > 0) {
        	for (int x = 0; x < buisness_len; x++) {
        		bytes[pos++] = buis_bytes[x];
        	}
            unwritten -= buisness_len;
        }
        // Clears the rest of the string area; the CRC below covers all 207 bytes, this padding
        // included.
        while (pos < bytes.length) {
        	bytes[pos++] = 0;
        }
        try
        {
            // The CRC is taken over the same 207 bytes just written. A write failure is rethrown
            // unchecked, and saveRow's catch turns it into status -6.
            stream.write(bytes, 0, bytes.length);
            crc.update(bytes);
            stream.writeLong(crc.getValue());
        }
        catch(Exception exception)
        {
            Log.e("ECIDCache", "Error writing to stream");
            exception.printStackTrace();
            throw new RuntimeException(exception);
        }
    }

    /**
     * Writes a string as UTF-8 into a fixed size field, padding it with zeros.
     */
    private void putString(String value, byte[] bytes, int offset, int len)
    {
        // A null value, or one that fails to encode, leaves the whole field zero, which readString
        // returns as an empty string. Longer values are cut at exactly len bytes.
        byte buf[] = null;
        int zeroPos = offset + len;
        if(value != null)
            try
            {
                buf = value.getBytes("UTF-8");
            }
            catch(Exception exception) { }
        if(buf == null)
        {
            for(; offset < zeroPos; offset++)
                bytes[offset] = 0;

        }
        else
        {
            for(int indx = 0; offset < zeroPos; indx++)
                bytes[offset++] = indx < buf.length ? buf[indx] : 0;

        }
    }

    /**
     * Reads a big-endian long from the byte array.
     */
    private long readLong(byte[] bytes, int offset)
    throws IOException
    {
        // Reads eight bytes big-endian from offset, the inverse of putLong; each byte is masked
        // with 255 so its sign does not spread into the higher bits. Fails with IOException when
        // fewer than eight bytes remain in the array.
        int zeroPos = 8 + offset;
        if(bytes.length < zeroPos)
            throw new IOException("Unexpected EOF");
        long rv = 0L;
        do
        {
            if(offset >= zeroPos)
                break;
            rv <<= 8;
            rv |= (long)bytes[offset] & 255L;
            offset++;
        } while(true);
        return rv;
    }

    /**
     * Reads a row stored in the 206 byte row format.
     */
    private CallerIdEntry readRowV2(RandomAccessFile stream, int row)
    {
        // Matches the V3 reader field for field, including flags2 at offset 1, but the slot holds
        // 206 data bytes plus the CRC, 214 in all, leaving 130 bytes for strings; only
        // upgradeRowFile calls it.
        CallerIdEntry cid = null;
        try
        {
            cid = new CallerIdEntry();
            cid.rowNumber = row;
            CRC32 crc = new CRC32();
            // Read in a block of data at once
            byte[] bytes = new byte[206];
            // A short read counts as end of file and is turned into a null result by the catch
            // below.
            if(stream.read(bytes) < bytes.length)
            {
                throw new IOException("Unexpected EOF");
            }
            byte flags1 = bytes[0];
            byte flags2 = bytes[1];
            if((flags1 & 1) == 0)
            {
                cid = null;
            }
            else
            {
                crc.update(bytes);
                long l = stream.readLong();
                if(l != crc.getValue())
                {
                    Log.e("ECIDCache", (new StringBuilder()).append("CRC mismatch when reading row #").append(row).append(", remove").toString());
                    clearRow(row);
                    cid = null;
                }
                else
                {
                    if((flags1 & 1) != 0)
                        cid.phoneNumber = readString(bytes, 2, 30);
                    if((flags1 & 2) != 0)
                        cid.inNetwork = true;
                    if((flags1 & 128) != 0) {
                        cid.cnamFiltered = true;
                    }
                    long timestamp1 = readLong(bytes, 32);
                    if(timestamp1 > 0L)
                    {
                        cid.createTime = new Time();
                        cid.createTime.set(timestamp1);
                    }
                    long timestamp2 = readLong(bytes, 40);
                    if(timestamp2 > 0L)
                    {
                        cid.lastCallTime = new Time();
                        cid.lastCallTime.set(timestamp2);
                    }
                    long timestamp3 = readLong(bytes, 48);
                    if(timestamp3 > 0L)
                    {
                        cid.lastRefreshTime = new Time();
                        cid.lastRefreshTime.set(timestamp3);
                    }
                    int pos1 = 56;
                    if((flags1 & 4) != 0)
                        cid.pictureId = readString(bytes, pos1, 16);
                    pos1 = 76;
                    int unread1 = bytes.length - pos1;
                    // Lengths are masked to 0..255 here, so a stored length above 127 does not
                    // turn negative.
                    int name_len = bytes[pos1 - 4] & 0xFF;
                    if((flags1 & 8) != 0) {
                        if(name_len > unread1) {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(name_len).append(")").toString());
                        }
                        cid.name = name_len <= 0 ? "" : new String(bytes, pos1, name_len, "UTF-8");
                        unread1 -= name_len;
                        pos1 += name_len;
                    }
                    int last_len = bytes[73] & 0xFF;
                    if((flags1 & 32) != 0) {
                        if(last_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(last_len).append(")").toString());
                        }
                        cid.lastName = last_len <= 0 ? "" : new String(bytes, pos1, last_len, "UTF-8");
                        unread1 -= last_len;
                        pos1 += last_len;
                    }
                    int first_len = bytes[74] & 0xFF;
                    if((flags1 & 16) != 0) {
                        if(first_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(first_len).append(")").toString());
                        }
                        cid.firstName = first_len <= 0 ? "" : new String(bytes, pos1, first_len, "UTF-8");
                        pos1 += first_len;
                        unread1 -= first_len;
                    }
                    int buisness_len = bytes[75] & 0xFF;
                    if((flags1 & 64) != 0)
                    {
                        if(buisness_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(buisness_len).append(")").toString());
                        }
                        cid.businessName = buisness_len <= 0 ? "" : new String(bytes, pos1, buisness_len, "UTF-8");
                        unread1 -= buisness_len;
                        pos1 += buisness_len;
                    }
                    // Read in the filter information
                    if((flags2 & 1) != 0)
                    	cid.a2c = true;
                }
            }
        }
        catch(Exception e)
        {
            // Ignore the bad row
            Log.e("ECIDCache", "Error reading from stream");
            e.printStackTrace();
            return null;
        }
        return cid;
    }

    /**
     * Reads a row stored in the current (207 byte) row format.
     */
    private CallerIdEntry readRowV3(RandomAccessFile stream, int row)
    {
        // Reads the current layout, 207 data bytes followed by the CRC long; getRow and findRow
        // call it with the stream at the slot start. Unused slots, bad CRCs (after the slot is
        // zeroed through clearRow) and read errors all return null, so callers cannot tell these
        // cases apart.
        CallerIdEntry cid = null;
        try
        {
            cid = new CallerIdEntry();
            cid.rowNumber = row;
            CRC32 crc = new CRC32();
            // Read in a block of data at once
            byte[] bytes = new byte[207];
            // 207 must match the array size writeRow builds; changing only one of them shifts the
            // CRC and makes every stored row fail its check.
            if(stream.read(bytes) < bytes.length)
            {
                throw new IOException("Unexpected EOF");
            }
            byte flags1 = bytes[0];
            byte flags2 = bytes[1];
            // Slots zero-filled by createRowFile, clearRow or expireRows have bit 0 clear and stop
            // here.
            if((flags1 & 1) == 0)
            {
                cid = null;
            }
            else
            {
                // On a mismatch clearRow re-enters rowLock, which the calling getRow or findRow
                // already holds, and opens its own handle to the same file.
                crc.update(bytes);
                long l = stream.readLong();
                if(l != crc.getValue())
                {
                    Log.e("ECIDCache", (new StringBuilder()).append("CRC mismatch when reading row #").append(row).append(", remove").toString());
                    clearRow(row);
                    cid = null;
                }
                else
                {
                    if((flags1 & 1) != 0)
                        cid.phoneNumber = readString(bytes, 2, 30);
                    if((flags1 & 2) != 0)
                        cid.inNetwork = true;
                    if((flags1 & 128) != 0) {
                        cid.cnamFiltered = true;
                    }
                    long timestamp1 = readLong(bytes, 32);
                    if(timestamp1 > 0L)
                    {
                        cid.createTime = new Time();
                        cid.createTime.set(timestamp1);
                    }
                    long timestamp2 = readLong(bytes, 40);
                    if(timestamp2 > 0L)
                    {
                        cid.lastCallTime = new Time();
                        cid.lastCallTime.set(timestamp2);
                    }
                    long timestamp3 = readLong(bytes, 48);
                    if(timestamp3 > 0L)
                    {
                        cid.lastRefreshTime = new Time();
                        cid.lastRefreshTime.set(timestamp3);
                    }
                    int pos1 = 56;
                    if((flags1 & 4) != 0)
                        cid.pictureId = readString(bytes, pos1, 16);
                    pos1 = 76;
                    // unread1 starts at 131, the size of the string area, and shrinks as each
                    // flagged string is consumed, which catches lengths whose sum runs past the
                    // slot.
                    int unread1 = bytes.length - pos1;
                    int name_len = bytes[pos1 - 4] & 0xFF;
                    if((flags1 & 8) != 0) {
                        if(name_len > unread1) {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(name_len).append(")").toString());
                        }
                        cid.name = name_len <= 0 ? "" : new String(bytes, pos1, name_len, "UTF-8");
                        unread1 -= name_len;
                        pos1 += name_len;
                    }
                    int last_len = bytes[73] & 0xFF;
                    if((flags1 & 32) != 0) {
                        if(last_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(last_len).append(")").toString());
                        }
                        cid.lastName = last_len <= 0 ? "" : new String(bytes, pos1, last_len, "UTF-8");
                        unread1 -= last_len;
                        pos1 += last_len;
                    }
                    int first_len = bytes[74] & 0xFF;
                    if((flags1 & 16) != 0) {
                        if(first_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(first_len).append(")").toString());
                        }
                        cid.firstName = first_len <= 0 ? "" : new String(bytes, pos1, first_len, "UTF-8");
                        pos1 += first_len;
                        unread1 -= first_len;
                    }
                    int buisness_len = bytes[75] & 0xFF;
                    if((flags1 & 64) != 0)
                    {
                        if(buisness_len > unread1)
                        {
                            throw new IOException((new StringBuilder()).append("Not enough bytes for UTF-8 string (length ").append(buisness_len).append(")").toString());
                        }
                        cid.businessName = buisness_len <= 0 ? "" : new String(bytes, pos1, buisness_len, "UTF-8");
                        unread1 -= buisness_len;
                        pos1 += buisness_len;
                    }
                    // Read in the filter information
                    if((flags2 & 1) != 0)
                    	cid.a2c = true;
                }
            }
        }
        catch(Exception e)
        {
            // Ignore the bad row
            Log.e("ECIDCache", "Error reading from stream");
            e.printStackTrace();
            return null;
        }
        return cid;
    }

    private String readFixedString(RandomAccessFile stream, int len)
    throws IOException
    {
        // Reads exactly len bytes in a single read call and fails if fewer arrive; the text ends
        // at the first zero byte. The stream is left past the full field, so callers can read the
        // next field straight away.
        byte[] bytes = new byte[len];
        int bread = stream.read(bytes, 0, len);
        if(bread < bytes.length)
            throw new IOException("Unexpected EOF");
        for(int pos = 0; pos < bread; pos++)
            if(bytes[pos] == 0)
            {
                bread = pos;
                break;
            }
        return new String(bytes, 0, bread, "UTF-8");
    }

    private DataInputStream openInput(String fileName)
    {
        // Returns null when the file is missing or cannot be opened; callers do not check, so the
        // NullPointerException from their first read lands in their catch and is handled like an
        // empty or unreadable file.
        DataInputStream stream = null;
        FileInputStream fis;
        try
        {
            fis = context.openFileInput(fileName);
            stream = new DataInputStream(fis);
        }
        catch(Exception e) { }
        return stream;
    }

    private DataOutputStream openOutput(String fileName)
    {

        // MODE_PRIVATE truncates any existing file, so callers must write the complete list; a
        // null result causes a NullPointerException inside the caller's try, which is handled as a
        // write failure.
        DataOutputStream stream = null;
        FileOutputStream fos;
        try
        {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            stream = new DataOutputStream(fos);
        }
        catch(Exception exception) { }
        return stream;
    }

    /**
     * Counts the number of active entries.
     * Should be used sparingly since it will require reading the
     * entire cache table.
     */
    public int countRows()
    {
        synchronized(rowLock)
        {
             // A missing file that cannot be created is reported as 0 rows.
             if (ensureRowFile() != 0)
            	return 0;
            RandomAccessFile stream = null;
            int count = 0;
            try
            {
                 stream = openRowFile("r");
                 // Visits all 201 slots, 0 to 200 inclusive, reading only each flag byte; no CRC
                 // is checked, so a slot counts once its bit 0 is set.
                 for(int indx = 0; indx <= 200; indx++)
                 {
                	 stream.seek(indx * 215);
                	 if((stream.read() & 1) != 0)
                		 count++;
                 }
                 stream.close();
            }
             catch(Exception e)
             {
                  // Any error discards the partial count and reports 0.
                  count = 0;
                  try
                  {
                       if(stream != null)
                    	   stream.close();
                  }
                  catch(Exception e2) { }
             }
             finally
             {
                  try
                  {
                       if(stream != null)
                    	   stream.close();
                  }
                  catch(Exception e1){}
             }
            return count;
        }
    }

    /**
     * Writes the entry into its row of the cache file.
     */
    public int saveRow(CallerIdEntry entry)
    {
        // The slot index must be 0..200 and the phone number non-null, or -2 is returned without
        // touching the file. A non-null phone number sets flag bit 0, so the saved slot always
        // scans as in use.
        if(entry.rowNumber < 0 || entry.rowNumber > 200 || entry.phoneNumber == null)
            return -2;
        // cnamFiltered is recomputed from the name on each save, overwriting any value the caller
        // set.
        entry.cnamFiltered = EcidLicenseState.isCnamFilterMatch(PropertySet.getInstance(), entry.name);
        synchronized(rowLock)
        {
            int status;
            // Returns 0 on success, the ensureRowFile status if the file could not be created, or
            // -6 if the write failed.
            if((status = ensureRowFile()) == 0)
            {
                RandomAccessFile stream = null;
                try
                {
                    // In "rwd" mode each content write goes to storage synchronously; the slot
                    // offset is 215 times the row, so row 3 starts at byte 645.
                    stream = openRowFile("rwd");
                    stream.seek(215 * entry.rowNumber);
                    writeRow(stream, entry);
                }
                catch(Exception exception)
                {
                    Log.e("ECIDCache", (new StringBuilder()).append("Error writing row data (").append(exception.toString()).append("), clear").toString());
                    exception.printStackTrace();
                    status = -6;
                }
                finally
                {
                    try
                    {
                        stream.close();
                    }
                    catch(Exception ignored) { }
                }
            }
            return status;
        }
    }

    /**
     * Syncs images with the image cache.  Any images under entries not present in
     * the cache will be removed.  Any entries not in the local file store will
     * be added to the job container to be retrieved.
     *
     * @param jobs collection to fill with picture retrieval jobs.
     */
    public int syncPictures(JobContainer jobs)
    {
        // Builds one map from picture id to PictureEntry, first from files on disk, all marked
        // unwanted, then from rows, which either mark an existing file as kept or add an entry to
        // fetch. Files no row refers to are deleted, and ids with no file get a PictureFetchJob;
        // the method returns 0 in every case.
        HashMap pictures = new HashMap();
        int prefixLength = "img_".length();
        File allImgs[] = PictureStore.findFiles("*");
        if(allImgs != null)
            for(int indx = 0; indx < allImgs.length; indx++)
            {
                File file = allImgs[indx];
                // The id is the file name after the "img_" prefix, up to the first dot, so
                // img_ab12.jpg gives ab12; the "self" file is kept out of the map and is never
                // deleted or fetched here.
                String id = file.getName().substring(prefixLength);
                int type = id.indexOf('.');
                if(type != -1)
                    id = id.substring(0, type);
                if(!id.equals("self")) {
                	pictures.put(id, new PictureEntry(id, file, null, false, false));
                }
            }

        // Reads each of the 201 slots through getRow, which takes rowLock and opens the file once
        // per slot; rows with no picture id, or with the sixteen-zero id, are skipped.
        for(int indx = 0; indx <= 200; indx++)
        {
            CallerIdEntry cid = getRow(indx);
            if(cid == null || TextUtils.isEmpty(cid.pictureId) || cid.pictureId.equals("0000000000000000"))
                continue;
            PictureEntry pe = (PictureEntry)pictures.get(cid.pictureId);
            // A file already on disk is kept and needs no fetch; a second row with the same id
            // finds the entry made by the first row, so no second job is created.
            if(pe != null)
            {
                pe.keep = true;
                continue;
            }
            // No file yet: the entry is kept and flagged for fetching, and carries the row, which
            // becomes job.entry below.
            pictures.put(cid.pictureId, new PictureEntry(cid.pictureId, null, cid, true, true));
        }

        Iterator itr = pictures.entrySet().iterator();
        do
        {
            if(!itr.hasNext())
                break;
            Map.Entry ome = (Map.Entry)itr.next();
            PictureEntry pe = (PictureEntry)ome.getValue();
            // Kept entries with fetch set get a job attached to the caller's container. Entries
            // not kept always came from disk, so their file is non-null when it is deleted.
            if(pe.keep)
            {
                if(pe.fetch) {
                    PictureFetchJob job = new PictureFetchJob(context);
                    job.entry = pe.entry;
                    job.attachToContainer(jobs);
                }
            }
            else {
                pe.file.delete();
            }
        } while(true);
        return 0;
    }


    /**
     * Adds or removes an entry from the FnF list
     */
    public int updateFnf(String fnf_str, boolean isAdding)
    {
        DataOutputStream stream = null;
        synchronized(fnfLock)
        {
             // Loads the list on first use, changes it in memory, and rewrites cache_fnf whole
             // only when an add finds the value absent or a remove finds it present, so duplicates
             // are never added.
             loadFnf();
             boolean changed;
             if(isAdding)
             {
                  if(indexOfFnf(fnf_str) < 0)
                  {
                       fnfList.add(fnf_str);
                       changed = true;
                  }
                  else
                  {
                      changed = false;
                  }
             }
             else
             {
                  int pos = indexOfFnf(fnf_str);
                  if(pos >= 0)
                  {
                       fnfList.remove(pos);
                       changed = true;
                  }
                  else
                  {
                       changed = false;
                  }
             }
             // Stays 0 when nothing changed or the write succeeded.
             int status = 0;
             if(changed)
             {
                  try
                  {
                       // File format: an int count followed by each entry in writeUTF form, the
                       // same form loadFnf reads back.
                       stream = openOutput("cache_fnf");
                       stream.writeInt(fnfList.size());
                        for (String entry : (ArrayList<String>)fnfList)
                            stream.writeUTF(entry);

                        stream.close();
                  }
                  catch(Exception exception)
                  {
                      Log.e("ECIDCache", (new StringBuilder()).append("Error writing FnF list (").append(exception.toString()).append("), clear").toString());
                      // On a write failure both the file and the in-memory list are cleared so
                      // they agree, and -6 is returned; the requested change is lost along with
                      // every earlier entry.
                      context.deleteFile("cache_fnf");
                      fnfList = new ArrayList();
                      status = -6;
                      if(stream != null)
                           try
                           {
                                stream.close();
                           }
                           catch(Exception e3) { }
                  }
             }
             return status;
        }
    }

    /**
     * Replaces the FnF list.
     */
    public int setFnfList(String fnfList[])
    {
        DataOutputStream stream = null;
        synchronized(fnfLock)
        {
            // The parameter shadows the field: this.fnfList is the cached list and fnfList the new
            // array. The cache is emptied first and refilled only after the file is written, so a
            // failed write leaves both the file and the cache empty.
            this.fnfList = new ArrayList();
             int status = 0;
             try
             {
                  stream = openOutput("cache_fnf");
                  // Entries are stored as given, duplicates included; a null array or null element
                  // throws inside the try and is reported as -6.
                  stream.writeInt(fnfList.length);
                  for(int indx = 0; indx < fnfList.length; indx++)
                       stream.writeUTF(fnfList[indx]);

                  stream.close();
             }
             catch(Exception exception)
             {
                  Log.e("ECIDCache", (new StringBuilder()).append("Error writing FnF list (").append(exception.toString()).append("), clear").toString());
                  context.deleteFile("cache_fnf");
                  status = -6;
                  if(stream != null)
                       try
                       {
                            stream.close();
                       }
                       catch(Exception e) { }
             }
             if(status == 0)
                  for(int i = 0; i < fnfList.length; i++)
                       this.fnfList.add(fnfList[i]);

             return status;
        }
    }

    /**
     * Grabs information for a row.  If the row does not have a caller id object
     * attached to it then null is returned.
     */
    public CallerIdEntry getRow(int index)
    {
        CallerIdEntry cid = null;
        // Indexes outside 0..200 return null without touching the file.
        if(index < 0 || index > 200)
            return cid;
        synchronized(rowLock)
        {
             if(ensureRowFile() != 0)
            	 return cid;
             RandomAccessFile stream = null;
			try
			{
				stream = openRowFile("r");
				// The offset is computed as a long, 215 bytes per row, so row 200 starts at byte
				// 43000.
				long pos = 215L * index;
				stream.seek(pos);
				CallerIdEntry rowEntry = readRowV3(stream, index);
				// Empty slots, CRC failures and read errors all come back null, and a row also
				// needs a non-null phone number to be returned.
				if (rowEntry != null && rowEntry.phoneNumber != null) {
					cid = rowEntry;
				}
				stream.close();
			} catch (Exception e) {
			} finally {
				try {
					if (stream != null)	stream.close();
				} catch (Exception ignore) {}
			}

        }
        return cid;
    }

    protected RandomAccessFile openRowFile(String mode)
    throws FileNotFoundException
    {
        // Opens cache_rows directly in the given mode; "r" fails when the file is missing and
        // "rwd" creates it, so row methods call ensureRowFile first to get a full-size file.
        File file = new File(filesDir, "cache_rows");
        RandomAccessFile stream = new RandomAccessFile(file, mode);
        return stream;
    }

    protected String readOptionalUTF(DataInputStream in)
    throws IOException
    {
        // Reads the one-byte marker written by writeOptionalUTF: 0 means null, any other value is
        // followed by a writeUTF string. At end of file read returns -1, which is non-zero, so
        // readUTF then throws EOFException.
        int etx = in.read();
        String value = null;
        if(etx != 0)
            value = in.readUTF();
        return value;
    }

    protected void writeOptionalUTF(String utf, DataOutputStream out)
    throws IOException
    {
        // Lets PIM entries be null in the file: marker byte 0 stands for null and 1 comes before
        // the string.
        if(utf == null)
            out.write(0);
        else
        {
            out.write(1);
            out.writeUTF(utf);
        }
    }

    /**
     * Creates or updates a status bar notification based on the state of the PIM cache.
     * Returns boolean value of whether or not the notification was set.
     */
    public boolean updateNotification(Context context,boolean autoLaunch)
    {
        // The context parameter shadows the field and is used for every system call in this
        // method.
        NotificationManager ntf = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.app_notify;
        PropertySet prefs = PropertySet.getInstance();
        int count;
	    // With the AddContactsAtEndOfCall preference off, the PIM list is deleted and the count
	    // forced to 0, which cancels any notification below.
	    if (EcidLicenseState.isPrefSet(prefs,"AddContactsAtEndOfCall")) {
	    	count = countPimEntries();
	    } else {
	        clearPim();
	        count = 0;
	    }
        if(count > 0)
         {
        	Intent launchIntent = null;
            String message = "";
            String info = "";
            String loc = "";

            // Entry 0 is the earliest added, since addPimEntry appends. If that number has no
            // cached row, the whole PIM list is cleared and false is returned without changing the
            // current notification.
            CallerIdEntry cid = findRow(getPimEntry(0));
            if (cid == null) {
            	Log.e("ECIDCache","!!!!!!!!!!!!!!!!!!!!!!!!!! catching entry == null. ");
            	clearPim();
            	return false;
            }

            boolean addTicker = false;
            // Prompt types 1 and 2 post a notification; any other value builds the intents but
            // posts nothing, yet the method still returns true.
            int addPrompt = EcidLicenseState.getPrefInt(prefs,"AddContactPromptType", 0);
            if(addPrompt == 1 || addPrompt == 2)
                addTicker = true;

            // With several entries autoLaunch is forced off, so the notification below is posted
            // without sound or vibration, and the ticker counts the entries, e.g. 3 followed by
            // the app name and the results string.
            if(count > 1)
            {
            	// Launch the select screen
            	launchIntent = IntentFactory.createScreenIntent(context, 93);
            	if (addTicker) {
                    message = count+" "+context.getString(R.string.app_name)+" "+ context.getString(R.string.results);
                    info = context.getString(R.string.select_to_see_all_results);
                    loc = message;
            	}
            	autoLaunch = false;
            }
            else
            {
            	// With one entry the screen receives the cached phone number as the "number"
            	// extra, and the ticker shows the formatted number and the display name.
            	launchIntent = IntentFactory.createScreenIntent(context, 11);
            	launchIntent.putExtra("number",cid.phoneNumber);
            	launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	if (addTicker) {
	                message = context.getString(R.string.app_name)+": "+cid.formattedNumber()+" "+ cid.displayName(false);
	                loc =  cid.displayName(true);
	                info =  cid.formattedNumber();
            	}
            }
            if (addTicker) {
	            Notification ntfObj = new Notification(icon, message, System.currentTimeMillis());
			    // autoLaunch turns on all default sound, vibration and lights; otherwise defaults
			    // are cleared and a one-element zero vibrate pattern is set.
			    if (autoLaunch) {
					ntfObj.defaults = Notification.DEFAULT_ALL;
			    } else {
					ntfObj.defaults = 0;
					ntfObj.vibrate = new long[]{0};
			    }
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
	            // the extras always match the current entry.
	            PendingIntent ntfIntent = PendingIntent.getActivity(context, 0, launchIntent,PendingIntent.FLAG_CANCEL_CURRENT);
	            ntfObj.setLatestEventInfo(context,loc,info,ntfIntent);
	            // Dismissing the notification sends the clearcachepimentries action to
	            // ECIDUtilService; the pending intent is one-shot, so it can be sent only once.
	            Intent deleteIntent = new Intent(context, ECIDUtilService.class);
	            deleteIntent.setAction("clearcachepimentries");
	            ntfObj.deleteIntent = PendingIntent.getService(context, 0, deleteIntent, PendingIntent.FLAG_ONE_SHOT);
	            // Id 1 is shared with the cancel call below, so each call replaces or removes the
	            // single notification this method manages.
	            ntf.notify(1, ntfObj);
            }
        } else {
            ntf.cancel(1);
            return false;
        }
        // True means a PIM entry with a cached row exists, whether or not a notification was
        // posted.
        return true;
    }

    protected int ensureRowFile()
    {
        // Creates the zero-filled row file only when it is missing; an existing file of any size
        // is used as it is, since sizes are checked only in upgradeRowFile. Returns 0, the
        // createRowFile status, or -6 on an unexpected exception.
        int rv = 0;
        try
        {
            File file = new File(filesDir, "cache_rows");
            if(!file.exists())
                rv = createRowFile();
        }
        catch(Exception e)
        {
            Log.e("ECIDCache", (new StringBuilder()).append("Failed to open row data file - ").append(e.toString()).toString());
            rv = -6;
        }
        return rv;
    }

    /**
     * Removes the data for a row in the cache.
     */
    public int clearRow(int index)
    {
        int fileStatus = 0;
        // An index outside 0..200 returns -2 without touching the file.
        if(index < 0 || index > 200)
            return -2;
        synchronized(rowLock)
        {
             if((fileStatus = ensureRowFile()) == 0)
             {
            	 RandomAccessFile stream = null;
                 try
                 {
                	  stream = openRowFile("rwd");
                	  long pos = 215L * index;
                	  stream.seek(pos);
                	  // Writing 215 zero bytes clears flag bit 0 and the stored CRC together, so
                	  // the slot reads as empty and findFreeRow can reuse it.
                	  byte bytes[] = new byte[215];
                	  stream.write(bytes, 0, bytes.length);
                 }
                 catch(Exception e)
                 {
                	 Log.e("ECIDCache", (new StringBuilder()).append("Error writing row data (").append(e.toString()).append("), clear").toString());
                	 fileStatus = -6;
                 }
                 finally
                 {
                	 try{
                		 if (stream != null)
                		     stream.close();
                	 }catch(Exception e){}
                 }
             }
            return fileStatus;
        }
    }

    /**
     * Adds or removes an entry from the block picture list
     */
    public int updateBlockPicture(String number, boolean isAdding)
    {
        DataOutputStream stream = null;
        synchronized(blockLock)
        {
             // Mirrors updateFnf for the block picture set: the map is loaded once, changed only
             // when membership actually changes, and cache_blockpicture is then rewritten with the
             // count followed by every key.
             loadBlockPictures();
             boolean changed;
             if(isAdding)
             {
                  if(!blockPictures.containsKey(number))
                  {
                       blockPictures.put(number, "");
                       changed = true;
                  }
                  else
                  {
                      changed = false;
                  }
             }
             else if(blockPictures.containsKey(number))
             {
                  blockPictures.remove(number);
                  changed = true;
             }
             else
             {
                  changed = false;
             }
             int status = 0;
             if(changed)
             {
                  try
                  {
                       stream = openOutput("cache_blockpicture");
                       stream.writeInt(blockPictures.size());
                        // Keys come out in HashMap iteration order, so the file order need not
                        // match the order of insertion.
                        for (String entry : (Set<String>)blockPictures.keySet())
                            stream.writeUTF(entry);

                        stream.close();
                  }
                  catch(Exception exception)
                  {
                      Log.e("ECIDCache", (new StringBuilder()).append("Error writing block picture list (").append(exception.toString()).append("), clear").toString());
                      // A failed write clears the file and the in-memory set together and returns
                      // -6.
                      context.deleteFile("cache_blockpicture");
                      blockPictures = new HashMap();
                      status = -6;
                      if(stream != null)
                           try
                           {
                                stream.close();
                           }
                           catch(Exception ignored) { }
                  }
             }
             return status;
        }
    }

    /**
     * Attempts to find an entry associated with a phone number in the cache.
     */
    public CallerIdEntry findRow(String s)
    {
            // A null or empty number returns null without taking the lock.
            if(TextUtils.isEmpty(s))
                return null;
            CallerIdEntry cid = null;
            synchronized(rowLock)
            {
                 int fileStatus;
                 if((fileStatus = ensureRowFile()) != 0)
                 {
                      return cid;
                 }
                 else
                 {
                      // Read the row
                      RandomAccessFile stream = null;
                      try
                      {
                           stream = openRowFile("r");
                           // Scans cheaply: only the flag byte and the 30-byte phone field of each
                           // used slot are read. The full row, with its CRC check, is read only
                           // for the first slot whose stored number equals s exactly, so
                           // differently formatted numbers do not match.
                           for(int count = 0; count < 201; count++)
                           {
                                long pos1 = 215 * count;
                                stream.seek(pos1);
                                int flags = stream.read();
                                if((flags & 1) != 0)
                                {
                                    // Skips the flags2 byte so the stream sits at the phone field
                                    // at offset 2.
                                    stream.skipBytes(1);
                                    String addr = readFixedString(stream, 30);
                                    if(addr.equals(s))
                                    {
                                        // Seeks back to the slot start because readRowV3 reads the
                                        // flag byte itself.
                                        stream.seek(215 * count);
                                        cid = readRowV3(stream, count);
                                        break;
                                    }
                                }
                           }

                           stream.close();
                           stream = null;
                      }
                      catch(Exception exception)
                      {
                           // Ignore for now
                      }
                      finally
                      {
                           try
                           {
                                if(stream != null)
                                     stream.close();
                           }
                           catch(Exception ignored) { }
                      }
                      // Null when no slot matches, when the matching row fails its CRC, or when
                      // the file cannot be read.
                      return cid;
                 }
            }
    }

    /**
     * Retrieves an entry from the list of PIM entries.  If index is out of range then
     * null is returned.
     */
    public String getPimEntry(int indx)
    {
        String rv = null;
        // Negative indexes return null.
        if(indx >= 0)
        {
            synchronized(pimLock)
            {
                DataInputStream stream = null;
                try
                {
                    stream = openInput("cache_pim");
                    int count = stream.readInt();
                    String found = null;
                    // Entries are read in order up to the requested one, so the cost grows with
                    // the index. An index at or past the count leaves found null, and a missing
                    // file makes the count read throw, which also gives null.
                    for(int i = 0; i < count; i++)
                    {
                        String nextEntry = readOptionalUTF(stream);
                        if(indx <= 0)
                        {
                            found = nextEntry;
                            break;
                        }
                        indx--;
                    }

                    stream.close();
                    stream = null;
                    rv = found;
                }
                catch(Exception exception) { }
                finally
                {
                    try
                    {
                        if(stream != null)
                            stream.close();
                    }
                    catch(Exception ignored) { }
                }
            }
        }
        return rv;
    }


    /**
     * Used to check whether or not the existing file should be upgraded with a new version.
     * It brings in old data and inserts it into the cache again.
     */
    public void upgradeRowFile()
    {
        ArrayList oldRowList = null;
        // Holds rowLock across the check, the recreate and the re-save, so no other row operation
        // sees the file half converted.
        synchronized(rowLock)
        {
            File file = new File(filesDir, "cache_rows");
            RandomAccessFile oldRowFile = null;
            try
            {
                // A missing file means there is nothing to convert; ensureRowFile later creates a
                // fresh one.
                oldRowFile = file.exists() ? openRowFile("r") : null;
            }
            catch(Exception e) { } // Ignore since leaving it null
            // If the handle is null we'll be recreating everything anyway so we can fall through
            boolean needsUpgrade;
            if(oldRowFile != null)
            {
                // The length identifies the layout: 41200 is 200 slots of 206 bytes (V1), 42800 is
                // 200 slots of 214 bytes (V2), any other length under 43215 is recreated empty,
                // and 43215 or more is current, so a file lengthened by setExtraString is still
                // current.
                long len = file.length();
                if(len == 41200L)
                {
                    // upgrade old
                    oldRowList = new ArrayList();
                    // All old entries are gathered in memory before createRowFile deletes the
                    // file, which is what lets them survive the rewrite.
                    for(int count = 0; count < 200; count++)
                    {
                        long pos1 = 206 * count;
                        try
                        {
                            oldRowFile.seek(pos1);
                            CallerIdEntry entry = null;
                            try
                            {
                                entry = readRowV1(oldRowFile, count);
                            }
                            catch(Exception exception2) { }
                            // Unused, corrupt or unreadable old slots come back null and are
                            // dropped.
                            if(entry != null)
                                oldRowList.add(entry);
                        }
                        catch(Exception e)
                        {
                            Log.w("ECIDCache", (new StringBuilder()).append("Failed to seek while upgrading row file - ").append(e.toString()).toString());
                        }
                    }

                    needsUpgrade = true;
                }
                else
                {
                    if(len == 42800L)
                    {
                        // upgrade old with entry merely different size
                        oldRowList = new ArrayList();
                        for(int count = 0; count < 200; count++)
                        {
                            long pos1 = 214 * count;
                            try
                            {
                                oldRowFile.seek(pos1);
                                CallerIdEntry entry = null;
                                try
                                {
                                    entry = readRowV2(oldRowFile, count);
                                }
                                catch(Exception exception3) { }
                                if(entry != null)
                                    oldRowList.add(entry);
                            }
                            catch(Exception e)
                            {
                                Log.w("ECIDCache", (new StringBuilder()).append("Failed to seek while upgrading row file - ").append(e.toString()).toString());
                            }
                        }

                        needsUpgrade = true;
                    }
                    else if(len < 43215L)
                    {
                        needsUpgrade = true;
                    }
                    else
                    {
                        needsUpgrade = false;
                    }
                }
                try
                {
                    // Closed before createRowFile deletes and rewrites the same file.
                    oldRowFile.close();
                    oldRowFile = null;
                }
                catch(Exception exception4) { }
            }
            else
            {
                needsUpgrade = false;
            }
            if(needsUpgrade)
            {
                int status;
                if((status = createRowFile()) != 0)
                    Log.w("ECIDCache", (new StringBuilder()).append("Failed to create new row file during upgrade check - ").append(EcidUtils.errorMessage(status)).toString());
            }
            // saveRow writes each entry back into the slot with its old index, because the readers
            // set rowNumber to that index, and recomputes cnamFiltered. oldRowList is non-null
            // only when needsUpgrade was true.
            if(oldRowList != null)
            {
                int size = oldRowList.size();
                for(int i = 0; i < size; i++)
                    saveRow((CallerIdEntry)oldRowList.get(i));
            }
        }
    }

    public boolean isFnf(String fnfStr)
    {
        // Exact string match against the cached list, loading it first if needed.
        synchronized(fnfLock)
        {
            loadFnf();
            return indexOfFnf(fnfStr) >= 0;
        }
    }

    protected int createRowFile()
    {
        // Deletes any existing file and writes 43215 zero bytes, 201 empty slots of 215, in
        // 1024-byte chunks: 42 full chunks and one of 207. The trailer and a final byte 1 follow,
        // for 43220 bytes in all.
        int status = 0;
        FileOutputStream stream = null;
        byte tempBytes[] = new byte[1024];
        context.deleteFile("cache_rows");
        try
        {
            stream = context.openFileOutput("cache_rows", Context.MODE_PRIVATE);
            int chunk;
            for(int len = 43215; len > 0; len -= chunk)
            {
                chunk = len >= tempBytes.length ? tempBytes.length : len;
                stream.write(tempBytes, 0, chunk);
            }

            stream.write(trailer, 0, trailer.length);
            stream.write(1);
            stream.close();
            stream = null;
        }
        catch(Exception e)
        {
            Log.e("ECIDCache", (new StringBuilder()).append("Failed to create row data file - ").append(e.toString()).toString());
             status = -6;
             if(stream != null)
                  try
                  {
                       stream.close();
                  }
                  catch(Exception e2) { }
             }
        return status;
    }

    protected int indexOfFnf(String fnfStr)
    {
        // Linear equals search over the cached list, which must already be loaded, as every caller
        // does under fnfLock; returns the first matching position or -1.
        int i = 0;
        do
        {
            if(i >= fnfList.size())
                return -1;
            if(((String)fnfList.get(i)).equals(fnfStr))
                break;
            i++;
        } while(true);
        return i;
    }

    public void clearFnf()
    {
        synchronized(fnfLock)
        {
            // Setting an empty list rather than null stops loadFnf from reading the file again, so
            // later reads see the empty list.
            context.deleteFile("cache_fnf");
            fnfList = new ArrayList();
        }
    }

    public boolean isBlockedPicture(String s)
    {
        synchronized(blockLock)
        {
             // Membership test on the key set; the number must equal a stored key exactly.
             loadBlockPictures();
             boolean flag = blockPictures.containsKey(s);
             return flag;
        }
    }

    /**
     * Places a string in the last field of the cache row file.  Returns a boolean
     * indicating success or failure.
     */
    public boolean setExtraString(String s)
    {
        // Writes at 43215, just past the last slot: setLength first cuts off the trailer and any
        // earlier extra string, then writeUTF appends a two-byte length and the string. The file
        // stays at least 43215 bytes long, so upgradeRowFile still treats it as current.
        boolean status = true;
        RandomAccessFile file = null;
        try
        {
             file = openRowFile("rwd");
             file.seek(43215L);
             file.setLength(43215L);
             file.writeUTF(s);
        }
        catch(Exception e)
        {
            status = false;
        }
        finally
        {
             try
             {
                  file.close();
             }
             catch(Exception exception) { }

        }
        return status;
    }

    public String[] getFnfList()
    {
        synchronized(fnfLock)
        {
             // Returns a new array, so callers may change it without affecting the cached list.
             loadFnf();
             int size = fnfList.size();
             return size <= 0 ? new String[0] : (String[])fnfList.toArray(new String[size]);
        }
    }

    /**
     * Adds an entry to the list of PIM entries.  If the information already exists then
     * it is not added but a status of zero is still valid.
     */
    public int addPimEntry(String s)
    {
        boolean changed = true;
        int status = 0;
        DataOutputStream stream = null;
        // A null entry is rejected with -2 before the lock is taken.
        if(s == null)
             return -2;
        synchronized(pimLock)
        {
             // Reads the current list from disk under pimLock, which getPimEntries takes again
             // re-entrantly.
             String list[] = getPimEntries();
             boolean replacing = false;
             // An existing entry equal to s leaves changed false, so nothing is written and 0 is
             // returned.
             for(int count = 0; count < list.length; count++)
             {
                  String nextEntry = list[count];
                  if(nextEntry == null || !nextEntry.equals(s))
                       continue;
                  if(nextEntry.equals(s))
                  {
                       changed = false;
                  }
                  else
                  {
                       list[count] = s;
                       replacing = true;
                  }
                  break;
             }

             if(changed)
                  try
                  {
                       // Otherwise the file is rewritten whole with a count one larger and s
                       // written after the existing entries, so entries stay in order of addition.
                       stream = openOutput("cache_pim");
                       stream.writeInt(replacing ? list.length : list.length + 1);
                       for(int indx = 0; indx < list.length; indx++)
                            writeOptionalUTF(list[indx], stream);

                       if(!replacing)
                            writeOptionalUTF(s, stream);
                       stream.close();
                  }
                  catch(Exception exception)
                  {
                      Log.e("ECIDCache", (new StringBuilder()).append("Error writing PIM entry list (").append(exception.toString()).append("), clear").toString());
                      // A write failure deletes cache_pim, losing the whole list, and returns -6.
                      context.deleteFile("cache_pim");
                      status = -6;
                      if(stream != null)
                           try
                           {
                                stream.close();
                           }
                           catch(Exception ignored) { }
                  }
             return status;
        }
    }

    protected void loadFnf()
    {
        // Loads only once: after the first call fnfList is non-null and later calls return at
        // once, so changes to cache_fnf made outside this class are not seen. Callers must hold
        // fnfLock.
        if(fnfList != null)
            return;
        fnfList = new ArrayList();
        {
            DataInputStream stream = null;
            try
            {
                stream = openInput("cache_fnf");
                // A missing or damaged file, including one shorter than its count says, leaves the
                // list empty rather than partly filled.
                int count = stream.readInt();
                for(int i = 0; i < count; i++)
                {
                    String entry = stream.readUTF();
                    fnfList.add(entry);
                }

                stream.close();
                stream = null;
            }
            catch(Exception e)
            {
                fnfList = new ArrayList();
                if(stream != null)
                    try
                    {
                        stream.close();
                    }
                    catch(Exception e1) { }
            }
            return;
        }
    }

    /**
     * Checks if the list of PIM entries contains the passed in phone number.
     */
    public boolean hasPimEntry(String s)
    {
        DataInputStream stream = null;
        synchronized(pimLock)
        {
             // Scans the file until the first equal entry; null entries are skipped, and a missing
             // file gives false.
             boolean rv = false;
             try
             {
                 stream = openInput("cache_pim");
                 int count = stream.readInt();
                 for(int i = 0; i < count; i++)
                 {
                     String nextEntry = readOptionalUTF(stream);
                     if(nextEntry != null && nextEntry.equals(s))
                     {
                          rv = true;
                          break;
                     }
                 }
                 stream.close();
                 stream = null;
              }
             catch(Exception e)
             {
                 if(stream != null)
                        try
                        {
                             stream.close();
                        }
                        catch(Exception e1) { }
             }
             return rv;
        }
    }

    public String[] getBlockedPictures()
    {
        synchronized(blockLock)
        {
             // Copies the keys into a new array in HashMap iteration order; the for header stores
             // each key after the loop body has fetched it.
             loadBlockPictures();
             String listOfRows[] = new String[blockPictures.size()];
             int i = 0;
             String w;
             for(Iterator itr = blockPictures.keySet().iterator(); itr.hasNext(); listOfRows[i++] = w)
                  w = (String)itr.next();

             return listOfRows;
        }
    }

    /**
     * Removes an entry from the list of PIM entries.  If the entry does not exist then
     * no error is returned.
     */
    public int removePimEntry(String s)
    {
        // Only the first equal entry is removed; when there is none, or no file, 0 is returned
        // without writing.
        int index = -1;
        DataOutputStream stream = null;
        synchronized(pimLock)
        {
             String list[] = getPimEntries();
             for(int indx = 0; indx < list.length; indx++)
             {
                  String nextEntry = list[indx];
                  if(nextEntry == null || !nextEntry.equals(s))
                		  continue;
                	  index = indx;
                	  break;
             }

             if(index < 0)
                  return 0;
             try
             {
                  stream = openOutput("cache_pim");
                  // The count written is one less than before, and every other entry is copied in
                  // its original order.
                  stream.writeInt(list.length - 1);
                  for(int indx = 0; indx < list.length; indx++)
                       if(indx != index)
                            writeOptionalUTF(list[indx], stream);

                  stream.close();
             }
             catch(Exception exception)
             {
                 Log.e("ECIDCache", (new StringBuilder()).append("Error writing PIM entry list (").append(exception.toString()).append("), clear").toString());
                 // A write failure deletes the file, losing the whole list, and returns -6.
                 context.deleteFile("cache_pim");
                 if(stream != null)
                      try
                      {
                           stream.close();
                      }
                      catch(Exception ignored) { }
                 return -6;
             }
             return 0;
        }
    }

    protected void loadBlockPictures()
    {
        // Same once-only lazy load as loadFnf, from cache_blockpicture; a read error leaves the
        // set empty. Callers must hold blockLock.
        if(blockPictures != null)
            return;
        blockPictures = new HashMap();
        {
            DataInputStream stream = null;
            try
            {
                stream = openInput("cache_blockpicture");
                int count = stream.readInt();
                for(int i = 0; i < count; i++)
                {
                    String entry = stream.readUTF();
                    blockPictures.put(entry, "");
                }

                stream.close();
                stream = null;
            }
            catch(Exception e)
            {
                blockPictures = new HashMap();
                if(stream != null)
                    try
                    {
                        stream.close();
                    }
                    catch(Exception e1) { }
            }
            return;
        }
    }

    public void expireRows()
    {
        // The interval is in seconds, and 0 or less turns expiry off. Example: 86400 gives
        // 86,400,000 ms, so a row last refreshed 25 hours ago is cleared.
        long expSecs = PropertySet.getInstance().getIntOr("Ops.CacheExpireInterval", 0);
        if(expSecs <= 0L)
            return;
        long expMillis = expSecs * 1000L;
        // The current time is taken once before the scan, so every row is compared against the
        // same instant.
        long cur = System.currentTimeMillis();
        synchronized(rowLock)
        {
             if(ensureRowFile() != 0)
                  return;
             RandomAccessFile stream = null;
             byte tempBlock[] = null;
             try
             {
                  stream = openRowFile("rwd");
                  for(int count = 0; count < 201; count++)
                  {
                       long pos1 = 215 * count;
                       stream.seek(pos1);
                       int flags = stream.read();
                       if((flags & 1) != 0)
                       {
                            // Steps over flags2, the 30-byte phone field and the create and
                            // last-call timestamps to reach lastRefreshTime at offset 48.
                            stream.read();
                            readFixedString(stream, 30);
                            stream.skipBytes(8+8);
                            long timestamp = stream.readLong();
                            // A row with no refresh time (zero) never expires.
                            if(timestamp > 0L && cur - timestamp >= expMillis)
                            {
                                 stream.seek(215 * count);
                                 if(tempBlock == null)
                                     tempBlock = new byte[215];
                                 // The 215 zero bytes clear the whole slot, CRC included, as
                                 // clearRow does; one array is reused for every expired row.
                                 stream.write(tempBlock);
                            }
                       }
                  }

                  stream.close();
                  stream = null;
             }
             catch(Exception e)
             {
                  e.printStackTrace();
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
             finally
             {
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception e2) { }
             }
        }
    }

    /**
     * Stores the primary add-contacts value if none is set yet.
     */
    public void setPrimaryAddContacts(String s)
    {
        // Locking the PropertySet instance makes the empty check and the set a single step for any
        // code locking the same object, so the first stored value stays.
        PropertySet props = PropertySet.getInstance();
        synchronized(props)
        {
            if(TextUtils.isEmpty(props.getString("State.PrimaryAddContacts")))
                props.setString("State.PrimaryAddContacts", s);
        }
    }

    /**
     * Attempts to return the last string marked with a call to setExtraString.  If that field
     * cannot be read then it returns null.
     */
    public String getExtraString()
    {
        // Reads the string setExtraString wrote at offset 43215; any failure, including a missing
        // file, gives null.
        String rv = null;
        RandomAccessFile file = null;
        try
        {
             file = openRowFile("r");
             file.seek(43215L);
             rv = file.readUTF();
        }
        catch(Exception e) { }
        finally
        {
             try
             {
                  file.close();
             }
             catch(Exception exception) { }
        }
        return rv;
    }

    public void clearBlockPictures()
    {
        synchronized(blockLock)
        {
             context.deleteFile("cache_blockpicture");
             blockPictures = new HashMap();
        }
    }

    public void clearAll()
    {
        // Each clear takes only its own lock, so another thread may see some stores cleared and
        // others not yet.
        clearRows();
        clearPim();
        clearFnf();
        clearBlockPictures();
    }

    /**
     * Removes the physical cached file for the cached list of rows.  Note that the file will
     * be recreated automatically.
     */
    public void clearRows()
    {
        synchronized(rowLock)
        {
             // Holding rowLock keeps the delete from landing in the middle of another row
             // operation.
             context.deleteFile("cache_rows");
        }
    }

    /**
     * Deletes the list of PIM entries.
     */
    public void clearPim()
    {
        synchronized(pimLock)
        {
             // Deleting the file is enough because the PIM list has no in-memory copy; readers
             // then see an empty list.
             context.deleteFile("cache_pim");
        }
    }

    /**
     * Retrieves a list of the active row indexes (valid entries included).
     * @return an array of integers.
     */
    public int[] getActiveRowIndices()
    {
        ArrayList listOfRows = new ArrayList();
        synchronized(rowLock)
        {
             // Collects the slots with flag bit 0 set, in ascending order; no CRC is checked, so
             // getRow may still return null for one of them.
             if(ensureRowFile() != 0)
            	 return new int[0];
             RandomAccessFile stream = null;
             try
             {
                  stream = openRowFile("r");
                  for(int count = 0; count <= 200; count++)
                  {
                       long pos1 = 215 * count;
                       stream.seek(pos1);
                       int flags = stream.read();
                       if((flags & 1) != 0)
                            listOfRows.add(new Integer(count));
                  }

                  stream.close();
                  stream = null;
             }
             catch(Exception e)
             {
                  // An error gives an empty array rather than a partial list.
                  listOfRows.clear();
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
             finally
             {
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
        }
        int tempRows[] = new int[listOfRows.size()];
        for(int i = 0; i < tempRows.length; i++)
            tempRows[i] = ((Integer)listOfRows.get(i)).intValue();

        return tempRows;
    }

    /**
     * Retrieves the numbers of all rows currently within the cache
     * @return a string array with all currently cached numbers
     */
    public String[] getRowNumbers()
    {
        ArrayList listOfRows;
        synchronized(rowLock)
        {
            listOfRows = new ArrayList();
            // Returns the stored phone numbers of used slots in slot order, reading only the phone
            // field of each; any error gives an empty array.
            if(ensureRowFile() != 0)
            	return new String[0];
            RandomAccessFile stream = null;
            try
            {
                stream = openRowFile("r");
                for(int count = 0; count < 201; count++)
                {
                    long pos1 = 215 * count;
                    stream.seek(pos1);
                    int flags = stream.read();
                    if((flags & 1) != 0)
                    {
                        // Skips flags2 to reach the phone field at offset 2.
                        stream.read();
                        String entry = readFixedString(stream, 30);
                        listOfRows.add(entry);
                    }
                }

                stream.close();
                stream = null;
            }
            catch(Exception e)
            {
                listOfRows.clear();
                try
                {
                    if(stream != null)
                        stream.close();
                }
                catch(Exception ignored) { }
            }
            finally
            {
                try
                {
                    if(stream != null)
                        stream.close();
                }
                catch(Exception ignored) { }
            }
        }
        int size = listOfRows.size();
        return size <= 0 ? new String[0] : (String[])listOfRows.toArray(new String[size]);
    }

    /**
     * Finds the first unused row, or -1 if none is free.
     */
    public int findFreeRow()
    {
        // Returns the first slot with flag bit 0 clear, scanning from 0; -1 when all 201 slots are
        // in use or the file cannot be read.
        int freeIndex = -1;
        synchronized(rowLock)
        {
             if(ensureRowFile() != 0)
            	 return -1;
             RandomAccessFile stream = null;
             try
             {
                  stream = openRowFile("r");
                  for(int count = 0; count < 201; count++)
                  {
                       long pos1 = 215 * count;
                       stream.seek(pos1);
                       int flags = stream.read();
                       if((flags & 1) == 0)
                       {
                            freeIndex = count;
                            break;
                       }
                  }

                  stream.close();
                  stream = null;
             }
             catch(Exception e)
             {
                  e.printStackTrace();
                  freeIndex = -1;
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
             finally
             {
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
        }
        return freeIndex;
    }

    /**
     * Finds the oldest row in the cache and returns it as an index.
     */
    public int findOldestRow()
    {
        // Falls back to slot 200, the last, when the file is unavailable, when no used slot has a
        // refresh time, or when reading fails, so callers always get a valid slot to overwrite.
        int oldestRow = 200;
        long lastUpdated = -1L;
        synchronized(rowLock)
        {
             if(ensureRowFile() != 0)
            	 return 200;
             RandomAccessFile stream = null;
             try
             {
                  stream = openRowFile("rwd");
                  for(int count = 0; count < 201; count++)
                  {
                       long pos1 = 215 * count;
                       stream.seek(pos1);
                       int flags = stream.read();
                       if((flags & 1) != 0)
                       {
                            // After the flag byte, skipping 47 bytes reaches lastRefreshTime at
                            // offset 48.
                            stream.skipBytes(47);
                            long timestamp = stream.readLong();
                            // Keeps the smallest positive refresh time, and a tie goes to the
                            // lower slot because the comparison is strict. Example: times 500, 300
                            // and 300 in slots 0 to 2 select slot 1.
                            if(timestamp > 0L && (lastUpdated < 0L || timestamp < lastUpdated))
                            {
                                oldestRow = count;
                                lastUpdated = timestamp;
                            }
                       }
                  }

                  stream.close();
                  stream = null;
             }
             catch(Exception e)
             {
                  e.printStackTrace();
                  oldestRow = 200;
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception ignored) { }
             }
             finally
             {
                  try
                  {
                       if(stream != null)
                            stream.close();
                  }
                  catch(Exception e2) { }
             }
         }
         return oldestRow;
    }

    /**
     * Counts the number of items in the PIM list.  This should be called infrequently.
     */
    public int countPimEntries()
    {
        DataInputStream stream = null;
        synchronized(pimLock)
        {
             // Only the leading count int is read; a missing file gives 0.
             int count = 0;
             try
             {
                  stream = openInput("cache_pim");
                  count = stream.readInt();
                  stream.close();
                  stream = null;
             }
             catch(Exception e)
             {
                 if(stream != null)
                     try
                     {
                          stream.close();
                     }
                     catch(Exception e1) { }
             }
         return count;
        }
    }

    @Override
    public String toString()
    {
         // Holds rowLock while the helpers below take fnfLock, blockLock and pimLock inside it;
         // code that takes rowLock while holding one of those locks could deadlock against this
         // method.
         StringBuilder builder = new StringBuilder();
         synchronized(fnfLock)
         {
              loadFnf();
         }
         builder.append("(rows -> ");
         synchronized(rowLock)
         {
              // Active slots whose full read fails are skipped without a placeholder.
              int listOfRows[] = getActiveRowIndices();
              if(listOfRows.length == 0)
              {
                   builder.append("(empty)");
              }
              else
              {
                  boolean addComma = false;
                  for(int i = 0; i < listOfRows.length; i++)
                  {
                       CallerIdEntry cid = getRow(listOfRows[i]);
                       if(cid != null)
                       {
                           if(addComma)
                                builder.append(", ");
                           else
                               addComma = true;
                           builder.append(cid.toString());
                       }
                  }
              }
              builder.append(", fnf -> { ");
              String fnfList[] = getFnfList();
              if(fnfList.length == 0)
              {
                   builder.append("(empty)");
              }
              else
              {
                  boolean addComma = false;
                  for(int i = 0; i < fnfList.length; i++)
                  {
                       if(addComma)
                            builder.append(", ");
                       else
                           addComma = true;
                       builder.append(fnfList[i]);
                  }

              }
              builder.append("}, block picture -> { ");
              String blockPictures[] = getBlockedPictures();
              if(blockPictures.length == 0)
              {
                   builder.append("(empty)");
              }
              else
              {
                  boolean addComma = false;
                  for(int i = 0; i < blockPictures.length; i++)
                  {
                       if(addComma)
                            builder.append(", ");
                       else
                           addComma = true;
                       builder.append(blockPictures[i]);
                  }

              }
              builder.append(", PIM Entries -> { ");
              String pimEntries[] = getPimEntries();
              if(pimEntries.length == 0)
              {
                   builder.append("(empty)");
              }
              else
              {
                  boolean addComma = false;
                  for(int i = 0; i < pimEntries.length; i++)
                  {
                       if(addComma)
                            builder.append(", ");
                       else
                           addComma = true;
                       builder.append(pimEntries[i]);
                  }

              }
         }
         builder.append(" } )");
         return builder.toString();
    }

    public String[] getPimEntries()
    {
        DataInputStream stream = null;
        synchronized(pimLock)
        {
             // Returns the whole PIM list in file order, with entries possibly null; a missing or
             // unreadable file gives an empty array.
             String entries[] = null;
             try
             {
                 stream = openInput("cache_pim");
                 int count = stream.readInt();
                 if(count <= 0)
                 {
                      entries = new String[0];
                 }
                 else
                 {
                     entries = new String[count];
                     for(int i = 0; i < count; i++)
                        entries[i] = readOptionalUTF(stream);
                 }
                 stream.close();
                 stream = null;
              }
             catch(Exception e)
             {
                 entries = new String[0];
                 if(stream != null)
                        try
                        {
                             stream.close();
                        }
                        catch(Exception e2) { }
             }
             return entries;
        }
    }

    /**
     * Computes a CRC32 checksum over the bytes of all FnF entries, in order.
     */
    public long getFnfChecksum()
    {
        // Entries are fed back to back with no separator, so ["ab","c"] and ["a","bc"] give the
        // same value; getBytes uses the platform default charset, which is UTF-8 on Android.
        CRC32 checksum = new CRC32();
        String entries[] = getFnfList();
        for(int i = 0; i < entries.length; i++)
        {
            byte bytes[] = entries[i].getBytes();
            checksum.update(bytes);
        }

        return checksum.getValue();
    }

    public String getPrimaryAddContacts()
    {
        // Returns the value setPrimaryAddContacts stored, which keeps the first non-empty value it
        // sees.
        PropertySet props = PropertySet.getInstance();
        return props.getString("State.PrimaryAddContacts");
    }

    public void clearPrimaryAddContacts()
    {
        PropertySet props = PropertySet.getInstance();
        synchronized(props)
        {
            props.hasKey("State.PrimaryAddContacts"); // remove
        }
        PropertySet.getStatus();
    }

    /**
     * One picture id seen by syncPictures: the file on disk (null when only a row refers to the
     * id), the row that refers to it (null for disk files), whether the file is kept and whether
     * it must be fetched.
     */
    static class PictureEntry
    {
        String id;
        File file;
        CallerIdEntry entry;
        boolean keep;
        boolean fetch;

        PictureEntry(String id, File file, CallerIdEntry entry, boolean keep, boolean fetch)
        {
            this.id = id;
            this.file = file;
            this.entry = entry;
            this.keep = keep;
            this.fetch = fetch;
        }
    }

}
