/*
 * Holds the location found for a phone number and hands it to other components as Intent extras.
 * lookup and lookupCached build a fresh entry, open the local lookup database and copy city,
 * state, country, flags, country code, npa and nxx from the PhoneLocation result, closing the
 * database once it has been opened. Besides the number and query name, only those location fields
 * are ever filled; the photo, name and time fields stay at their defaults. putExtrasInto publishes
 * the location strings and sets the caller-identity extras to empty strings or false.
 */
package com.talmelix.cityid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.format.Time;
import android.util.Log;

/**
 * CnamEntry is a data holder for the location data found for a phone number.
 */
public class CnamEntry implements CityIdComponent {

    public int resultCode = 0;
    public String phoneNumber = null;
    public boolean cached = false;
    public boolean fromNetwork = false;
    public boolean fromCache = false;
    
    public String originalNumber = null;

    public String queryName = null;    
    public String label = null;
    public String displayName = null;
    public String image = null;

    public Time cacheTime = null;
    public Time expireTime = null;
    public Time pollTime = null;
    
    public String cityName = null;
    public String stateName = null;
    public String stateAbbr = null;
    public String countryName = null;

    public String adminMessage = null;

    public boolean sameNetwork = false;
    public boolean friends = false;
        
    public int mode = 0;
    public int format = 0;
    public int flags = 0;
    public int countryCode = 0;
    public int npa = 0;
    public int nxx = 0;

    public Bitmap photo = null;
    public byte[] photoBytes = null;
    public byte[] thumbnail = null;

    /**
     * putHere, handsFree and callerIDVersion are never read. A new entry is returned on every
     * path, including failures, so callers never receive null.
     */
    public static CnamEntry lookupCached(Context applicationContext, String phoneNumber, CnamEntry putHere,
            String queryName, boolean cacheOnly, boolean quickie, boolean handsFree, boolean callerIDVersion) {
        CnamEntry m = new CnamEntry();
        m.phoneNumber = phoneNumber;
        m.queryName = queryName;
        m.sameNetwork = false;

        try {
            CityIdLookup phoneLookup = new CityIdLookup(applicationContext);
            // If the database cannot be opened, the entry comes back with only the number and
            // query name set, and close is not called.
            if(!phoneLookup.openDatabase())
                return m;
            try {
            
            // The device's own number, taken from CityIdApplication, is passed along with the
            // number being looked up.
            PhoneLocation loc = phoneLookup.lookup(phoneNumber, cacheOnly, quickie, CityIdApplication
                    .getPhoneNumber());

            // A null result leaves the location strings null and flags, countryCode, npa and nxx
            // at 0.
            if (loc != null) {
                // Load city data
                m.cityName = loc.getCityName();
                m.stateName = loc.getStateName();
                m.stateAbbr = loc.stateAbbr;
                m.countryName = loc.getCountryName();

                // Store flags/country code/npa/nxx
                m.flags = loc.flags;
                m.countryCode = loc.cc;
                m.npa = loc.npa;
                m.nxx = loc.nxx;
            }
            } finally {
                // Runs even if lookup throws, so the database is released before the outer catch
                // logs the error.
                phoneLookup.close();
            }
            
        } catch (Throwable ek) {
            Log.d("CNAMEntry", "Error getting cached data" + ek);
            ek.printStackTrace();
        }

        return m;
    }

    /**
     * Looks up the phone number in the local database; the second number is stored as the query name.
     */
    public static CnamEntry lookup(Context context, String phoneNumber, String originalNumber,
            boolean cacheOnly, boolean quickie, boolean forceLookup, boolean callerIDVersion) {
        // forceLookup ends up in lookupCached's handsFree parameter, which is unused, and putHere
        // is passed as null.
        return lookupCached(context, phoneNumber, null, originalNumber, cacheOnly, quickie, forceLookup,
                callerIDVersion);
    }

    /**
     * Fills the given Intent, or a new one when given null, and returns it. Location strings are
     * trimmed and a null becomes "", so receivers always find every key. The name, company and
     * image keys are always empty and the three boolean flags false, whatever sameNetwork and
     * friends hold.
     */
    public Intent putExtrasInto(Intent i) {
        if (i == null)
            i = new Intent();

        i.putExtra("cid_pNumber", phoneNumber != null ? phoneNumber.trim() : "");
        i.putExtra("cid_pCityName", cityName != null ? cityName.trim() : "");
        i.putExtra("cid_pStateName", stateName != null ? stateName.trim() : "");
        i.putExtra("cid_pStateAbbr", stateAbbr != null ? stateAbbr.trim() : "");
        i.putExtra("cid_pCountryName", countryName != null ? countryName.trim() : "");
        i.putExtra("cid_pCompany", "");
        i.putExtra("cid_pName", "");
        i.putExtra("cid_pDisplayName", "");
        i.putExtra("cid_pFirstName", "");
        i.putExtra("cid_pLastName", "");
        i.putExtra("cid_pImage", "");
        i.putExtra("cid_bSameNetwork", false);
        i.putExtra("cid_bFriends", false);
        i.putExtra("cid_bPreferCidImage", false);

        return i;
    }

    /**
     * Both switches reach only their default branch, so the output is the same for any mode and
     * format. Null fields print as (null) and others are quoted; for example, number "555" with
     * nothing else set gives { phone number "555", city name (null), ... }.
     */
    public String toString() {
        switch (mode) {
        default:
            switch (format) {
            default: {
                return "{ phone number " + (phoneNumber != null ? ("\"" + phoneNumber + "\"") : "(null)")
                        + ", city name " + (cityName != null ? ("\"" + cityName + "\"") : "(null)")
                        + ", state name " + (stateName != null ? ("\"" + stateName + "\"") : "(null)")
                        + ", state abbr " + (stateAbbr != null ? ("\"" + stateAbbr + "\"") : "(null)")
                        + ", country name "
                        + (countryName != null ? ("\"" + countryName + "\"") : "(null)") + " }";
            }
            }
        }
    }

}
