package com.talmelix.ecid;

/**
 * Contains a city location.
 */
public class CityLocation {
	int npa;
	int nxx;
	int countryCode;

	int typeCode;

	String cityName;
	String stateName;
	String stateAbbreviation;
	String countryName;

    /**
     * All fields start at zero or null; the name getters turn a null name into "".
     */
    public CityLocation() {
		npa = 0;
		nxx = 0;
		countryCode = 0;
		typeCode = 0;
		cityName = null;
		stateName = null;
		stateAbbreviation = null;
		countryName = null;
	}
	/**
	 * Returns a city name.
	 * @return a city name.
	 */
	public String getCity() {
		return formatField(cityName);
	}
	
	/**
	 * Returns a label-ready name.
	 * @param str the name to be formated as label-ready.
	 * @return the label-ready name.
	 */
	public String formatField(String str) {
		// Display names are cut to 24 characters before normalizing.
		final int MAXLEN = 24;
		return normalize(str, MAXLEN);
	}

	/**
	 * Normalizes a name with appropriate caps and separators.
	 *
	 * The input is truncated to MAXLEN. The separator characters "\", "]", "^"
	 * and "_" are replaced by "/", "-", "'" and " " respectively. Every letter
	 * but the first is lowercased, except a letter following "/", "-" or " ",
	 * a letter following "Mc", and a letter following an apostrophe that comes
	 * after an uppercase letter (a "D" before such an apostrophe becomes "d").
	 *
	 * @param str the name to be normalized.
	 * @param MAXLEN maximum length of the str.
	 * @return the normalized string, or "" for a null or empty name.
	 */
	String normalize(String str, int MAXLEN)
	{
		final String from = "\\]^_";
		final String to   = "/-' ";
		boolean keepCase = false;

		if (str == null || str.length() == 0)
			return "";

		StringBuilder buff = new StringBuilder(str);

		if (str.length() > MAXLEN)
			buff.setLength(MAXLEN);
		int length = buff.length();

		for (int i = 0; i < length; i++) {

			// set when this character is a separator after which the case is kept
			boolean keepNextCase = false;

			char c = buff.charAt(i);

			int n = from.indexOf(c);
			if (n != -1) {
				c = to.charAt(n);
				buff.setCharAt(i, c);
				// An apostrophe does not keep the next letter's case by itself; that depends on
				// the character before it, checked below.
				keepNextCase = c != '\'';
			}

			// the first character keeps its case
			if (i > 0) {
				// Checking 'M' two back needs two earlier characters, so i > 1 is tested first
				// to keep i - 2 from being negative.
				if (i > 1 && buff.charAt(i - 1) == 'c' && buff.charAt(i - 2) == 'M') {
					keepCase = true;
				} else if (i > 1 && buff.charAt(i - 1) == '\'') {
					// Example: "O'NEIL" becomes "O'Neil", while "D'ANGELO" becomes "d'Angelo".
					char c1 = buff.charAt(i - 2);
					keepCase = Character.isUpperCase(c1);
					if (c1 == 'D')
						buff.setCharAt(i - 2, 'd');		// DEL in Del --> del
				}
				if (!keepCase)
					buff.setCharAt(i, Character.toLowerCase(c));
			}
			// The case decision made for this character only affects the next one.
			keepCase = keepNextCase;
		}
		return buff.toString();
	}

	/**
	 * Returns a state name.
	 * @return a state name.
	 */
	public String getState() {
		return formatField(stateName);
	}

	/**
	 * Returns a country name.
	 * @return a country name.
	 */
	public String getCountry() {
		return formatField(countryName);
	}

    @Override
    public String toString() {
    	String s = " NPA: " + npa
    			 + " NXX: "     + nxx
    			 + " CC: "      + countryCode
    			 + " STATE NAME: " + stateName
    			 + " STATE ABV: " + stateAbbreviation
    			 + " CITY NAME: " + cityName
    		     + " COUNTRY NAME: " + countryName;
    	return s;
    }
}
