package com.talmelix.ecid;

import android.content.Context;
import android.os.Debug;
import android.util.Log;

import java.io.IOException;

/**@ingroup ecid
 * City/state lookup with NPA-NXX precision.
 * Returns a CityLocation object filled with the data from the database (cityid.cdl)
 * and/or built-in values, based on a 10-digit US/Canada phone number. Also handles
 * 1-, 2- and 3-digit country codes.
 * For US/Canada numbers, only the first 3 and 6 digits are used.
 */
public class CityIdLookup
{
	public static int traceCount = 0;
	public static long lastLookupTime = 0;
	public static long lookupCount = 0;
	public static long totalLookupTime = 0;
	public static int debugFlags = 0;
	// Max length of records - state, city, or country names
	static final int MAX_NAME_LEN = 100;
	/**
	 * Each header record is 12 bytes: a record number, a record offset and a record length, each a
	 * 4-byte little-endian int.
	 */
	static final int RECORD_SIZE = 12;

	protected CityIdDatabase database;

	protected Context context;
	public CityIdLookup(Context context)
	{
		this.context = context;
	}
	
	int recordOffset;	// set by seekRecord()
	int recordLength;

	char[] nameBuffer = new char[MAX_NAME_LEN];	// buffer to hold a single name

	@Override
	protected void finalize() throws Throwable
	{
		if (database != null)
		{
			// Throwing here only reports that close() was not called; the exception does not reach
			// the caller.
			throw new Exception("com.talmelix.ecid error (CityIdLookup object - close method not called before finalize)");
		}
		super.finalize();
	}

	/**@brief Opens the city/state database.
	 * Should be matched by a close() call on the CityIdLookup object.
	 */
	public boolean open()
	{
		boolean ret = false;
		try
		{
			database = new CityIdDatabase(context);
			database.installAsset("cityid.cdl", "cityid.cdl");
			database.open("cityid.cdl");
			ret = true;
		}
		catch (Throwable e)
		{
			Log.d("CityIdLookup", "Error opening CityID DB" + e);
			e.printStackTrace();
		}
		return ret;
	}


	/**@brief Closes the city/state database.
	 * Must be called before the object is released; finalize() reports an error otherwise.
	 */
	public void close()
	{
		try
		{
			if (database != null)
			{
				database.close();
				database = null;
			}
		}
		catch (Throwable e)
		{
			Log.d("CityIdLookup", "Error closing CityID DB" + e);
		}
	}

	/** Returns the version of the CDL database */
	public String getVersion()
	{
		String ret = "0.0";
		try
		{
			database.seek(0);
			byte buf[] = new byte[RECORD_SIZE];
			int bytesRead = database.read(buf, 0, buf.length);
			if (bytesRead != buf.length)
			{
				return ret;
			}
			// The version is read only when bytes 8 and 9 of the first record are 'C' and 'q';
			// otherwise "0.0" is returned.
			if (buf[8] == 'C' && buf[9] == 'q')
			{
				ret = buf[10] + "." + buf[11];
			}
		}
		catch (Throwable e)
		{
			Log.d("CityIdLookup", "readVersion: " + e);
		}
		return ret;
	}
	
	public String formatVersion(String formatString)
	{
		byte majorVersion = 0;
		byte minorVersion = 0;
		try
		{
			database.seek(0);
			byte buf[] = new byte[RECORD_SIZE];
			int bytesRead = database.read(buf, 0, buf.length);
			if (bytesRead == buf.length && buf[8] == 'C' && buf[9] == 'q')
			{
				majorVersion = buf[10];
				minorVersion = buf[11];
			}
		}
		catch (Throwable e)
		{
			Log.d("CityIdLookup", "readVersion: " + e);
		}
		return String.format(formatString, majorVersion, minorVersion);
	}

	private static int readIntLittleEndian(byte buf[], int offset)
	{
		int ret = buf[offset + 3] & 0xFF;
		ret = (ret << 8) | (buf[offset + 2] & 0xFF);
		ret = (ret << 8) | (buf[offset + 1] & 0xFF);
		ret = (ret << 8) | (buf[offset + 0] & 0xFF);
		return ret;
	}

	private boolean seekRecord(int recnum) throws IOException
	{
		byte buf[] = new byte[RECORD_SIZE];
		// Records are numbered from 1, so record n starts at byte (n-1)*12; for example, NPA 206
		// starts at byte 2460.
		database.seek((recnum - 1) * RECORD_SIZE);
		database.read(buf, 0, buf.length);
		this.recordOffset = readIntLittleEndian(buf, 4);
		this.recordLength = readIntLittleEndian(buf, 8);
		// Offsets are set even when the stored number does not match, so callers must check the
		// result first.
		return readIntLittleEndian(buf, 0) == recnum;
	}

	/**@brief Looks up a city/state
	 * @param npa the area code of the exchange
	 * @param nxx the exchange code
	 * @return a CityLocation object if the area code was found, otherwise null.
	 */
	CityLocation lookupCity(int npa, int nxx) throws IOException
	{
		CityLocation city = null;
		CityLocation tempCity = new CityLocation();	// Build up the CityLocation object in case of success
		if (seekRecord(npa) && this.recordOffset != 0)
		{
			database.setPosition(recordOffset, recordLength);
			char stateTwoChars[] = new char[2];
			int number = database.readBits(10); // check if we have the area code
			if (number == npa)
			{
				tempCity.npa = number;
				readLetters(stateTwoChars);
				tempCity.stateAbbreviation = new String(stateTwoChars);
				int lastRead = -1;
				boolean foundNxxMatch = false;
				// Each city entry is a name followed by NXX codes: the first is 10 bits, and the
				// rest are var-int deltas ended by 0. A value of 1003 or 1004 ends the NPA's list.
				while (!foundNxxMatch && lastRead != 1003 && lastRead != 1004)
				{
					int length = readString();
					int exchange = database.readBits(10);	// check for a successful nxx lookup
					lastRead = exchange;
					while (lastRead != 0 && lastRead != 1003 && lastRead != 1004)
					{
						if (exchange == nxx)
						{
							tempCity.nxx = exchange;
							foundNxxMatch = true;
							// nameBuffer is overwritten by the next readString, so the name is
							// copied out at once.
							tempCity.cityName = new String(nameBuffer, 0, length);
							break;
						}
						lastRead = database.readVarInt();
						exchange += lastRead;
					}
				}
				// The state name is looked up even when no NXX matched, so an NPA-only hit still
				// returns state data with cityName unset.
				tempCity.stateName = readEntryName(stateTwoChars);
				city = tempCity;
			}
		}
		return city;
	}

	/**@brief Looks up a country by 1, 2, or 3 digits.
	 * 
	 * @param number string - must be numeric (0-9), minimum 1 character. Only the first 3 characters are used.
	 * @return returns - a CityLocation object with the country name. The stateName field is filled with
	 * an empty string. In case of a match failure, returns NULL.
	 */
	CityLocation lookupByPrefix(String number) throws IOException
	{
		CityLocation city = new CityLocation();
		seekRecord(2);
		database.setPosition(recordOffset, recordLength);
		int length = number.length();
		int c1 = -1;
		int c2 = -1;
		int c3 = -1;
		if (length >= 1)
		{
			// A longer input also matches a shorter code; for example, "441234" gives candidates
			// 4, 44 and 441.
			c1 = Integer.parseInt(number.substring(0, 1));
		}
		if (length >= 2)
		{
			c2 = Integer.parseInt(number.substring(0, 2));
		}
		if (length >= 3)
		{
			c3 = Integer.parseInt(number.substring(0, 3));
		}
		city.stateName = ""; // indicate a country match found for UI
		while (true)
		{
			int number2 = database.readVarInt();
			// A value of 0 or 5 ends the country table.
			if (number2 == 0 || number2 == 5)
			{
				break;
			}
			length = readString();
			if (c1 == number2 || c2 == number2 || c3 == number2)
			{
				// a match
				city.countryName = new String(nameBuffer, 0, length);
				city.countryCode = number2;
				break;
			}
		}
		// A countryCode of 0 means nothing matched, so a country with code 0 cannot be returned.
		if (city.countryCode == 0)
		{
			return null;
		}
		else
		{
			return city;
		}
	}

	void readLetters(char buf[]) throws IOException
	{
		int numberOfLetters = buf.length;
		int letter = 0;
		for (; letter < numberOfLetters; letter++)
		{
			// Letters are 5-bit codes offset from '@', so 1 reads as 'A'.
			buf[letter] = (char)('@' + (char)database.readBits(5));
		}
	}

	char readChar() throws IOException
	{
		char nextChar = (char)database.readBits(5);
		if (nextChar != 0)
		{
			// Zero stays 0 and acts as a terminator; code 27 maps to '[', the other terminator.
			nextChar += '@';
		}
		return nextChar;
	}

	/** Reads a string stored as sequential chars ended by '[' or 0. Returns the length of the string. */
	int readString() throws IOException
	{
		int index = 0;
		// Names longer than MAX_NAME_LEN overflow nameBuffer and throw
		// ArrayIndexOutOfBoundsException.
		for (char nextChar = readChar(); nextChar != '[' && nextChar != 0; index++)
		{
			nameBuffer[index] = nextChar; // this buffer can be shared because we don't need the names at the same time
			nextChar = readChar();
		}
		return index;
	}

	/**@brief Looks up the state name for a two-letter state abbreviation.
	 * @param stateAbbreviation - the state abbreviation - e.g. "CA"
	 * @return the state name, or an empty string if no matching name was found.
	 */
	String readEntryName(char stateAbbreviation[]) throws IOException
	{
		database.setPosition(11988, 0); // start of the state abbreviation and name table
		String stateName = "";
		char c1 = stateAbbreviation[0];
		char c2 = stateAbbreviation[1];
		for (;;)
		{
			// read to the state abr
			char abb1 = readChar();
			char abb2 = readChar();
			// A '[' in either abbreviation slot ends the table, giving the empty string.
			if (abb1 == '[' || abb2 == '['){
				stateName = "";
				break;
			}
			int length = readString();
			if ((c1 == abb1) && (c2 == abb2))
			{
				stateName = new String(nameBuffer, 0, length);
				break;
			}
		}
		return stateName;
	}

	/**@brief Looks up a city/state or country for a phone number.
	 * @param number_in the phone number to look up.
	 * @param strictLengthCheck if false, numbers longer than 10 digits without a prefix are looked up as country codes.
	 * @param allowNoPlus if false, only numbers starting with '+' are looked up.
	 * @param budBaseNumber the home number whose area code is prepended to 7-digit numbers, or null.
	 * @return a CityLocation object with the name, or NULL in case of a match failure.
	 */
	public CityLocation lookupNumber(String number_in, boolean strictLengthCheck, boolean allowNoPlus, String budBaseNumber)
	{
		String normalNumber[] = new String[1];
		normalNumber[0] = number_in;
		// The number is passed in a one-element array so the normalized form can come back along
		// with the type code.
		int typeCode = normalizePhoneNumber(normalNumber, strictLengthCheck, !allowNoPlus, budBaseNumber);
		String number = normalNumber[0];
		CityLocation city = null;
		switch (typeCode)
		{
		// These type codes each match the typeCode values returned by normalizePhoneNumber()
		
		case 0:
			Log.d("CityIdLookup", "bad number format: " + number);
			break;

		case 1:
		case 2:
			city = lookupByLength(number, typeCode);
			if (city != null)
			{
				city.typeCode = typeCode;
			}
			break;
			
		case 3:
			// Special CityLocation object for VoIP
			city = new CityLocation();
			city.countryName = context.getString(R.string.voip);
			city.typeCode = typeCode;
			city.npa = 1;
			break;
			
		case 4:
			city = new CityLocation();
			city.countryName = context.getString(R.string.search411);
			city.typeCode = typeCode;
			city.npa = 411;
			break;

		default:
			break;
		}
		return city;
	}
	
	/**@brief Looks up a country (typeCode 2) or a city/state by NPA-NXX (other type codes).
	 * @param number - string of ASCII digits
	 * @return returns - a CityLocation object if match successful. In case of a match failure, returns NULL.
	 */
	CityLocation lookupByLength(String number, int typeCode)
	{
		CityLocation city = null;
		try
		{
			if (typeCode == 2)
			{
				city = lookupByPrefix(number);
			}
			else if (number.length() >= 3)
			{
				// Only the first 3 and 6 digits are used; a number shorter than 6 digits looks up
				// with NXX 0.
				int npa = Integer.parseInt(number.substring(0, 3));
				int nxx = 0;
				if (number.length() >= 6)
					nxx = Integer.parseInt(number.substring(3, 6));
				
				// Mobile phone profiling/debugging
				if (traceCount > 0)
				{
					Debug.startMethodTracing("cityid" + traceCount);
				}
				city = lookupCity(npa, nxx);
				if (traceCount > 0)
				{
					Debug.stopMethodTracing();
					traceCount --;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return city;
	}


	/**@brief Filters a phone number down to digits and a leading '+', then strips its prefix.
	 * @param numberString holds the phone number; unless the number fails filtering or is type 3 or 4,
	 * the normalized number is stored back into numberString[0].
	 * @param strictLengthCheck if false, numbers longer than 10 digits without a prefix get typeCode 2.
	 * @param requirePlus if true, only numbers starting with '+' are accepted.
	 * @param budBase the home number whose first 3 digits are prepended to 7-digit numbers, or null.
	 * @returns a typeCode indicating how the number was normalized:
	 * 0: filtering failed, or the source number contains "#" or "*"
	 * 1: 10-digit US/Canada number; a "+1", "0111" or leading "1" was removed
	 * 2: international number; a "+" or "011" was removed
	 * 3: Input was 0000123456 (VoIP).
	 * 4: Input was 411.
	 */
	int normalizePhoneNumber(String numberString[], boolean strictLengthCheck, boolean requirePlus, String budBase)
	{
		char filteredBuffer[];
		int filteredBufferIndex = 0;
		int inputLength;
		String number = numberString[0];
		inputLength = number.length();
		// Numbers containing '#' or '*' are not looked up
		for (int input = 0; input < inputLength; input++)
		{
			char currentChar = number.charAt(input);
			if (currentChar == '#' || currentChar == '*')
			{
				return 0;
			}
		}
		filteredBuffer = new char[inputLength];
		// Filter the number down to 0-9 ascii digits, skipping separators
		for (int input = 0; input < inputLength; input++)
		{
			char currentChar = number.charAt(input);
			// A '+' is kept only as the first character; any other unlisted character ends
			// filtering, so digits after it are ignored.
			if (currentChar >= '0' && currentChar <= '9' || input == 0 && currentChar == '+')
			{
				filteredBuffer[filteredBufferIndex++] = currentChar;
			}
			else if ("()- .".indexOf(currentChar) != -1)
			{
				continue;
			}
			else
				break;
		}
		if (filteredBufferIndex <= 0)
		{
			return 0;
		}

		String filteredNumber = new String(filteredBuffer, 0, filteredBufferIndex);
		
		if (requirePlus && filteredNumber.charAt(0) != '+')
		{
			return 0;
		}
		
		// A 7-digit local number starting 2-9 gets the home area code prepended, except on VZW
		// builds. budBase must have at least 3 characters.
		if (budBase != null && filteredNumber.length() == 7 && filteredNumber.charAt(0) >= '2' && filteredNumber.charAt(0) <= '9')
		{
			if (!TalmelixBuild.CAR.equalsIgnoreCase("VZW"))
			{
				filteredNumber = budBase.substring(0, 3) + filteredNumber;
			}
		}

		if (filteredNumber.equals("0000123456"))
		{
			return 3; // VOIP
		}
		if (filteredNumber.equals("411"))
		{
			return 4; // 411
		}
		
		int typeCode = 0;
		int digitsToDrop = 0;
		int filteredLength = filteredNumber.length();
		
		// Length checks keep only full numbers: "+1" plus 10 digits is 12 characters, and "0111"
		// plus 10 digits is 14.
		if (filteredNumber.startsWith("+1") && filteredLength == 12)
		{
			typeCode = 1; // +1 followed by a North American number: Trim 2 digits
			digitsToDrop = 2;
		}
		else if (filteredNumber.startsWith("0111") && filteredLength == 14)
		{
			typeCode = 1; // 011 then 1 followed by a North American number: Trim 4 digits
			digitsToDrop = 4;
		}
		else if (filteredNumber.charAt(0) == '+')
		{
			typeCode = 2; // Only a leading +: Trim 1 digit
			digitsToDrop = 1;
		}
		else if (filteredNumber.startsWith("011"))
		{
			typeCode = 2; // Only a leading 011: Trim 3 digits
			digitsToDrop = 3;
		}
		else
		{
			// A leading 1 is dropped.
			boolean allowDrop = false;
			// The leading 1 is dropped before the length test, so "12065551234" counts as 10
			// digits.
			if (filteredNumber.charAt(0) == '1')
			{
				allowDrop = true;
			}
			if (allowDrop)
			{
				filteredNumber = filteredNumber.substring(1);
				filteredLength = filteredNumber.length();
			}
			
			if (filteredLength == 10)
			{
				typeCode = 1; // 10 digits
			}
			else if (filteredLength > 10 && !strictLengthCheck)
			{
				typeCode = 2; // More than 10 digits without a prefix
			}
		}
		if (digitsToDrop > 0)
		{
			// For types 1 and 2 the prefix is cut here; in the else branch the leading 1 was
			// already removed above.
			numberString[0] = filteredNumber.substring(digitsToDrop);
		}
		else
		{
			numberString[0] = filteredNumber;
		}
		return (typeCode);
	}
	
}
