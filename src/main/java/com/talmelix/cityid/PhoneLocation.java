package com.talmelix.cityid;

public class PhoneLocation {
    int npa = 0;
    int nxx = 0;

    int cc = 0;
    int flags = 0;

    String cityName = null;
    String stateName = null;
    String stateAbbr = null;
    String countryName = null;

    public String getCityName() {
        return formatName(cityName);
    };

    
    public String formatName(String s) {
    	return formatName(s, 24);
    }
    /**
     * Formats an encoded name: the characters \ ] ^ _ become / - ' and space,
     * the name is cut to nameLength characters, and every character after the
     * first is lower-cased, except one that follows a non-apostrophe delimiter,
     * "Mc", or an apostrophe preceded by an upper-case letter.
     *
     * @param s The encoded name.
     */
	String formatName(String s, int nameLength) {

        String result = null;
        final String delimiter = "\\]^_";
        final String cityNameDelimiter = "/-' ";

        if (s == null || s.length() == 0) {
            return "";
        }

        StringBuffer formatted = new StringBuffer(s);
        if (s.length() > nameLength) {
            formatted.setLength(nameLength);
        }
        
        int len = formatted.length();

        boolean upcaseNextChar = false;

        for (int i = 0; i < len; i++) {
            char c = formatted.charAt(i);

            boolean nextUpcase = false;

            int di = delimiter.indexOf(c);
            if (di != -1) {
                c = cityNameDelimiter.charAt(di);
                formatted.setCharAt(i, c);
                nextUpcase = (c != '\'');
            }

            if (i > 0) {
                if (i > 1 && formatted.charAt(i - 1) == 'c' && formatted.charAt(i - 2) == 'M') {
                    upcaseNextChar = true;
                }
                else if (i > 1 && formatted.charAt(i - 1) == '\'') {
                	char prevChar = formatted.charAt(i - 2);
                	upcaseNextChar = Character.isUpperCase(prevChar);
                	
                	// if prevChar is D, make it d.
                	if (prevChar == 'D') {               
                		formatted.setCharAt(i - 2, 'd');
                	}
                }
                if (!upcaseNextChar) {
                    formatted.setCharAt(i, Character.toLowerCase(c));
                }         
            }
            upcaseNextChar = nextUpcase;
        }

        result = formatted.toString();
        return result;
    }

    public String getStateName() {
        return formatName(stateName);
    }

    public String getCountryName() {
        return formatName(countryName);
    }

    

    public String toString() {
        return " NPA: " + npa + " NXX: " + nxx + " CC: " + cc + " STATE NAME: " + stateName + " STATE ABV: "
                + stateAbbr + " CITY NAME: " + cityName + " COUNTRY NAME: " + countryName;
    }
}
