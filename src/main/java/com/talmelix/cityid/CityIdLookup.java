/*
 * Finds the location of a phone number in a bit-packed database file read through CityIdDatabase.
 * lookup() first normalizes the dialed string, which picks a mode. Mode 1 numbers are resolved by
 * area code and exchange to a state and city, mode 2 numbers by leading digits to a country, and
 * two special numbers get fixed placeholder results. The file starts with a table of 12-byte
 * headers pointing at records: seekRecord() fills recordOffset and recordLength, and the record
 * readers then use them. openDatabase() must succeed before any lookup, and lookups on one
 * instance share digitbuf, the record fields and the reader position.
 */
package com.talmelix.cityid;

import android.content.Context;
import android.os.Debug;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.CityIdDatabase;
import com.talmelix.ecid.R;

import java.io.IOException;

/**
 * This class performs searches in the database of phone numbers to get their location.
 * After successful initialization method lookup() can be used to find the location of 
 * a phone number.
 * @see PhoneLocation
 *
 */
public class CityIdLookup implements CityIdComponent {
	/**
	 * Shared by all instances; while it is positive, each area-code lookup is wrapped in method
	 * tracing and the count drops by one.
	 */
	static public int traceCount = 0;
	/**
	 * True when TalmelixBuild.CAR is "vzw"; only then does the dialed number "411" get its own
	 * result.
	 */
	private boolean isVerizon = true;
	static public long startNanos = 0, endNanos = 0, elapsedNanos = 0;
	static public int traceDepth = 0;
	/**
	 * Scratch buffer filled by readToken(); each token overwrites it, so a name must be copied
	 * into a String before the next token is read.
	 */
	char  [] digitbuf = new char [100];
	
	protected Context  context = null;
	/**
	 * Stays null until openDatabase() succeeds and again after close().
	 */
	protected CityIdDatabase  cdlReader;
	
	public CityIdLookup(Context context){
		this.context = context;
		isVerizon = TalmelixBuild.CAR.equalsIgnoreCase("vzw");
	}

	/**
	 * Assembles four bytes with buf[ofs] as the lowest, so bytes 01 02 00 00 give 0x0201, which is
	 * 513.
	 */
	static private int readLittleEndianInt (byte buf[] , int ofs){
		return ((((buf[ofs+3]&0xFF)<<8|(buf[ofs+2]&0xFF))<<8|(buf[ofs+1]&0xFF))<<8|(buf[ofs+0]&0xFF)) ;
	}

    /**
     * Rewrites phone[0] in place and returns the lookup mode: 0 skip, 1 area code and exchange, 2
     * country code, 3 and 4 special numbers. Modes 3 and 4 return before phone[0] is rewritten, so
     * it then still holds the caller's input.
     */
    int normalizeNumber(final String[] phone, final boolean acceptLongNumbers, final boolean requireInternational, final String homeNumber) {
        String s = phone[0];

        // Numbers containing '#' or '*' are not looked up.

        for (int from = 0, to = s.length(); from < to; from++) {
            char ch = s.charAt(from);
            if (ch == '#' || ch == '*') return 0;
        }

        // Copy only the digits and possibly the beginning plus sign
        char[] buffer = new char[s.length()];
        int bufferLength = 0;

        // Keeps digits plus a '+' only at index 0; separators are dropped and any other character
        // ends the copy, so "(555) 123-4567 x12" becomes "5551234567".
        for (int from = 0, to = s.length(); from < to; from++) {
            char c = s.charAt(from);
            if (!(from == 0 && c == '+') && (c < '0' || c > '9')) {
                if ("()- .".indexOf(c) != -1) continue;
                break;
            }
            buffer[bufferLength++] = c;
        }

        // A string with no usable leading characters, such as one starting with a letter, gives
        // mode 0.
        if (bufferLength <= 0) return 0;
        s = new String(buffer, 0, bufferLength);

        // A '+' must be the first character when an international number is required

        if (s.charAt(0) != '+' && requireInternational) return 0;
        String n = s;
        
        // For 7-digit local dials, prepend the area code of the home number.

        if(!TextUtils.isEmpty(homeNumber) && bufferLength ==7 && n.charAt(0)>='2' && n.charAt(0)<='9' && 
				(TalmelixBuild.CAR.equalsIgnoreCase("USC")||TalmelixBuild.CAR.equalsIgnoreCase("ATT"))){
			        		// Only reached for carrier codes "USC" or "ATT" with a 7-digit number
			        		// starting 2 to 9; it prepends three area-code digits from homeNumber,
			        		// skipping a leading '1', so home "15551230000" and "2345678" give
			        		// "5552345678".
			        		if (homeNumber.charAt(0)=='1'){			      
			        			n = homeNumber.substring(1, 4) + n;
			        		}else{
			        			n = homeNumber.substring(0, 3) + n;
			        		}
		}
        
        // VoIP?
        if (n.equals("0000123456")) return 3;
        // Verizon 411 search
        if(isVerizon && n.equals("411")) return 4;

        int localLength, diff, numLen;
        int start = 0,   mode = 0, trim = 0;

        localLength = (numLen = n.length());

        // The prefix decides the trim and the mode: "+15551234567" drops "+1" and is mode 1,
        // "+441234567" drops "+" and is mode 2, and "0111" with ten more digits or a plain "011"
        // work the same way.
        if (n.startsWith("+1") && numLen == 12) {
            diff = numLen - (trim = 2); mode = 1;
        } else
            if (n.startsWith("0111") && numLen == 14) {
                diff = numLen - (trim = 4); mode = 1;
            } else
                if (n.charAt(0) == '+') {
                    diff = numLen - (trim = 1); mode = 2;
                } else
                    if (n.startsWith("011")) {
                        diff = numLen - (trim = 3); mode = 2;
                    } else {
                        // One leading '1' is stripped. Ten remaining digits give mode 1, more than
                        // ten give mode 2 unless acceptLongNumbers is set, and anything else stays
                        // mode 0, so "15551234567" becomes "5551234567" with mode 1.
                        if (n.charAt(0) == '1') start++; // 1 + 10-digit
                        // Strip out '1'
                        if (start > 0) n = n.substring(start);
                        if ((localLength = n.length()) == 10) mode = 1; else
                            if (localLength > 10 && !acceptLongNumbers) mode = 2;
                    }

        phone[0] = trim>0? n.substring(trim) : n;
        return mode;

    } // normalizeNumber

    /**
     * Reads the record whose header key is npa and scans it for exchange nxx. It returns null when
     * npa is not positive, the header key differs, the offset is 0 or the record's first 10 bits
     * are not npa. Otherwise it returns the area code and state even when no exchange matches,
     * with the city name set only on a match.
     */
    PhoneLocation lookupCityId (final int npa, final int nxx) throws IOException{
        PhoneLocation hint;

        // make sure this function stops before seekRecord() call if it is not supposed to continue its work
        if (npa <= 0) {
            Log.e("lookupCityId", "Stop before seek. NPA= "+npa);
            return null;
        }


        hint = new PhoneLocation();

        if (!seekRecord(npa)) return null;

        if (recordOffset == 0) return null;

        // a record has been found, so get it and read it
        cdlReader.setPosition(recordOffset, recordLength);

        char [] stateAbbr = new char [2];
        // A record starts with its 10-bit area code and two 5-bit state letters, followed by the
        // city groups read below.
        int nx = cdlReader.readBits(10);
        if (nx == npa) {
            hint.npa = nx;
            readCharCodes(stateAbbr);
            hint.stateAbbr = new String(stateAbbr);

            boolean stop = false;
            int token = -1;

            // codes 1003 and 1004 end the search
            while (!stop && token != 1003 && token != 1004) {
                int tlen = readToken();
                nx = cdlReader.readBits(10); // e-code
                token = nx;
                inner: while (token != 0 && token != 1003 && token != 1004) {
                    if (nx == nxx) {
                        stop = true;
                        hint.nxx = nx;
                        hint.cityName =  new String (digitbuf , 0 , tlen );
                        break inner;
                    }
                    token = cdlReader.readVarInt();
                    nx += token;
                }
            }

            // readString repositions the reader, so the state name is fetched only after the
            // exchange scan is finished.
            hint.stateName = readString(stateAbbr);

            return hint;
        }
        else return null;
    }

    /**
     * Mode 2 numbers go to the country lookup, but on a GSM phone only when the network country
     * ISO code is in the NANP list; every other mode is treated as area code plus exchange. Any
     * exception, including a digit parse failure, is printed and yields null.
     */
    PhoneLocation lookupByMode(String phoneNumber, int mode) {
		PhoneLocation retVal = null;
		try {
			if (mode == 2) {
				TelephonyManager systemService = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String mccVal = systemService.getNetworkCountryIso();
				int phoneType = systemService.getPhoneType();
				Log.d("CityIdLookup", "implLookupCityState, mccVal = " + mccVal + ", phoneType = " + phoneType);
				if(phoneType == TelephonyManager.PHONE_TYPE_GSM){
					//GSM, lookup NANP numbers only.
					if(isNanpCountry(mccVal)){
						retVal = lookupCityState(phoneNumber);
					}else{
						Log.d("CityIdLookup", "Since the device is not in NANP MCC, don't lookup the country code");
					}
				} else{
					//In case, if the phone type is CDMA or unknown, use this number to lookup the country info. 
					retVal = lookupCityState(phoneNumber);
				}
			} else {
				if (phoneNumber.length() < 3) {
					return retVal;
				}
				// The first three digits are the area code and the next three, when present, the
				// exchange; a number shorter than six digits is looked up with exchange 0.
				int npa = Integer.parseInt(phoneNumber.substring(0, 3));
				int nxx = 0;
				if (phoneNumber.length() >= 6)
					nxx = Integer.parseInt(phoneNumber.substring(3, 6));

				if (traceCount > 0)
					Debug.startMethodTracing("cityid" + traceCount);
				retVal = lookupCityId(npa, nxx);

				if (traceCount > 0) {
					Debug.stopMethodTracing();
					--traceCount;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

    /**
	     * Performs search for a given phone number.
	     * @param phoneNumber   - the phone number 
	     * @param homeNumber	- number of the device user. Needed to apply special rules to the number being looked up
	     * @return non-null object if search was successful
         * @see PhoneLocation
	     */

    public PhoneLocation lookup(String phoneNumber, 
            boolean acceptLongNumbers, boolean acceptNationalPrefix, final String homeNumber) {
        String[] phone = new String[1];

        phone[0] = phoneNumber;
        // With acceptNationalPrefix false a leading '+' is required, so only numbers in
        // international form get past normalization.
        final int mode = normalizeNumber(phone, acceptLongNumbers, !acceptNationalPrefix, homeNumber);
        phoneNumber = phone[0];
        PhoneLocation retVal = null;
        switch (mode) {
            // flags takes the mode so callers can tell area-code results from country results;
            // mode 0 gives null.
            case 1:
            case 2:
                retVal = lookupByMode(phoneNumber, mode);
                if (null != retVal) {
                    retVal.flags = mode;
                }
                break;
            case 3:
                retVal = new PhoneLocation();
                retVal.countryName = context.getString(R.string.voip);
                retVal.flags = mode;
                retVal.npa = 1;
                break;
            case 4:
            	if(isVerizon){
            		retVal = new PhoneLocation();
                    retVal.countryName = context.getString(R.string.search411);
                    retVal.flags = mode;
                    retVal.npa = 411;
            	}
            default:
                break;
        }
        return retVal;
    }

    // record header
    int recordOffset,  recordLength;

    /**
     * Reads header slot syspos from the 12-byte table at (syspos-1)*12, so 212 is read at byte
     * 2532. Bytes 0-3 hold the key, 4-7 the record offset and 8-11 its length, and the two fields
     * are set even when the key does not match.
     */
    private boolean seekRecord (final int syspos) throws IOException {
        final byte buf [] = new byte [12];
        cdlReader.seek((syspos-1)*12);
        cdlReader.read(buf, 0, 12);
        recordOffset = readLittleEndianInt(buf, 4);
        recordLength = readLittleEndianInt(buf, 8);
        return (readLittleEndianInt(buf, 0) == syspos);
    }

    // Reads 5-bit character codes; codes 1-26 mean A-Z
    void readCharCodes (final char abbr[]) throws IOException {
    	final int n = abbr.length;
    	for (int i=0; i<n; ++i) {
    		// Every code gets 64 added, so a 0 becomes '@' here, unlike in readChar().
    		abbr[i] = (char) (cdlReader.readBits(5) + 64);
    	}
    }

    /**
     * Maps 5-bit codes 1 to 'A' up to 27 to '[', while 0 stays '\0'; both '[' and '\0' end a token
     * in readToken().
     */
    char readChar() throws IOException {
        int ch = (char) cdlReader.readBits(5);
        if (ch != 0) ch += 64;
        return (char) ch;
    }

    /**
     * Stores characters in digitbuf until '[' or '\0' and returns how many were stored; the
     * terminator is consumed but not stored.
     */
    int readToken() throws IOException {
        int n = 0;
        while (true) {
            final char c = readChar();
            if (c == '[' || c == '\0') break;
            digitbuf [n++] = c;
        }
        return n;
    }


    /**
     * Starting from a fixed position, walks entries made of two letters and a name token, and
     * returns the name whose letters equal abbr, or "" once either letter read is '['.
     */
    String readString (char abbr[]) throws IOException {

        cdlReader.setPosition(11988, 0);

        char c1 = abbr[0];
        char c2 = abbr[1];
        char b1, b2;
        int len;

        while (true) {
            b1 = readChar();
            b2 = readChar();

            if (b1 == '[' || b2 == '[') return "";

            len = readToken();

            if (c1 == b1 && c2 == b2) break;
        } // while

        return new String (digitbuf , 0 , len);
    }
    /**
     * Installs the bundled asset and opens it; any Throwable, errors included, gives false.
     */
    private boolean loadDatabase() {
    	try {
			cdlReader = new CityIdDatabase(context);
			
			cdlReader.installAsset("cityid.cdl", "cityid.cdl");
			
			cdlReader.open("cityid.cdl");
			
			return true;
		} catch (Throwable t) {
			return false;
		}		
    }
    /**
     * Calls loadDatabase() up to three times and stops at the first success.
     */
    public boolean openDatabase(){
    	boolean retVal = false;
    	int maxRetry = 3;
    	while(!retVal && maxRetry>0){
    		retVal = loadDatabase();
    		maxRetry--;
    	}
    	return retVal;
    }
    
    /**
     * Matches case-insensitively against 24 two-letter ISO country codes; an empty string gives
     * false.
     */
    public boolean isNanpCountry(String mccVal){
    	boolean retVal = false;
    	String[] nanpCountries = {"us", "ag", "as", "ai", "bb", "bm", "bs", "ca", "ky", "mp", "dm", "do", "gd", "gu", "jm", "ms", 
    			"pr", "kn", "lc", "tt", "tc", "vc", "vg", "vi"};
    	for(int i=0; i<nanpCountries.length; i++) {
    		if(mccVal.equalsIgnoreCase(nanpCountries[i])){
    			//Found a match, stop looping.
    			retVal = true;
    			Log.d("CityIdLookup", "This iso country code - "+mccVal+" is  in NANP!");
    			break;
    		}
    	}
    	return retVal;
    }

    /**
     * Scans record 2, a list of entries each made of a variable-length code and a name, and
     * returns the first entry whose code equals the one-, two- or three-digit prefix of
     * phoneNumber; a code of 0 or 5 ends the list. For "441234" the prefixes are 4, 44 and 441, so
     * an entry coded 44 matches.
     */
    PhoneLocation lookupCityState(String phoneNumber) 
    		throws IOException {
        // fill the record info      
        int c1, c2, c3;
    	PhoneLocation hint = new PhoneLocation();

		seekRecord(2);// 	countries/states
		this.cdlReader.setPosition(recordOffset,recordLength);
    	int numLen;
    	
		numLen = phoneNumber.length();
		// A prefix that the number is too short for is set to -1.
		c1 = numLen >= 1 ?  Integer.parseInt(phoneNumber .substring(0, 1)) : -1;
		c2 = numLen >= 2 ?  Integer.parseInt(phoneNumber.substring(0, 2)) : -1;
		c3 = numLen >= 3 ?  Integer.parseInt(phoneNumber.substring(0, 3)) : -1;
		int len, nx;
		hint.stateName = "";
		boolean continueSearch = true;
		while (continueSearch) {
			nx = this.cdlReader.readVarInt();
			if ( nx == 0 ||  nx == 5 ) {
                continueSearch = false;
			} else {
			    len = readToken();

                if ( c1 == nx ||  c2 == nx ||  c3 == nx) {
                    hint.countryName = new String (digitbuf , 0 , len);
                    hint.cc = nx;
                    continueSearch = false;
                }
            }
        }
        // Only a match assigns cc, and a matched code is never 0 because 0 ends the scan.
        return hint.cc != 0? hint : null;
    }

    /**
     * A second call does nothing since the reader is cleared; errors from closing are ignored.
     */
    public void close() {
    	try {
			if (this.cdlReader != null) {
				this.cdlReader.close();
				cdlReader = null;
			}
		} catch (Throwable t) {
			
		}
    }
    
    
    /**
     * Reads the fourth header slot at byte 36. When its key is 0 and its offset nonzero, the
     * record there holds a 4-byte little-endian length and then that many title bytes, decoded
     * with the platform default charset. Any failure or short read gives "".
     */
    public String readDatabaseTitle() {
    	String dbTitle = "";
    	try {
    		byte[] buf = new byte[12];
			cdlReader.seek(4 * 9);
			
			if (cdlReader.read(buf, 0, 12) == 12) {

				int curPos = 0;
				int recNo = readLittleEndianInt(buf, curPos);
				curPos += 4;
				int recOffset = readLittleEndianInt(buf, curPos);

				if (recNo == 0 && recOffset != 0) {

					curPos = recOffset;
					cdlReader.seek(curPos);
					
					if (cdlReader.read(buf, 0, 4) == 4) {
						int recLength = readLittleEndianInt(buf, 0);
						
						if (recLength > 0) {
							byte[] dataBuf = new byte[recLength];
							if (cdlReader.read(dataBuf, 0, recLength) == recLength) {
								dbTitle = new String(dataBuf, 0, recLength);
							}
						}
					}
				}
			}
    	} catch(IOException e) {
		} catch (Exception e) {
		}
    	
		return dbTitle;
    }
    
    /**
	 * @return the database version as "major.minor", or "0.0" if it cannot be read
	 */
	public String getVersion() {
        String version = "0.0";
		try {
			cdlReader.seek(0);
			byte[] buf = new byte[12];
			// Bytes 8 and 9 must be 'C' and 'q', and bytes 10 and 11 hold the major and minor
			// numbers, so 3 and 7 give "3.7". Any exception, including one from a null reader,
			// keeps "0.0".
			if (cdlReader.read(buf, 0, 12) == 12) {
				if (buf[8] == 'C' && buf[9] == 'q') {
					version = ((int)(buf[10])) + "." + ((int)(buf[11])); 
				}
			}
		} catch (Throwable t) {
			
		}
        
        return version;
	}

	/**
	 * @return the database version for the About screen, as "MM.mm" ("00.00" if it cannot be read)
	 */
	public String getDetails() {
		// Pads each part to two digits, so "3.7" becomes "03.07".
		String[] version = getVersion().split("\\.");
		return String.format("%02d.%02d", Integer.parseInt(version[0]), Integer.parseInt(version[1]));
	}
}
