package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.network.NameFormatter;
import com.talmelix.proxy.ContactUtils;

import java.io.File;
import java.util.zip.CRC32;

/**
 * A call record, used as inputs and outputs for the lookup process.
 */

public class CallerIdEntry implements Constants {
    /**
     * Record number in database, if already stored.
     */
    public int rowNumber = 0;
    /**
     * Phone number in normalized form if valid.
     */
    public String phoneNumber = null;
    /**
     * If true, the number is in the same network.
     */
    public boolean inNetwork = false;
    /**
     * If true, the number is a friends and family entry.
     */
    public boolean friendsAndFamily = false;
    /**
     * If true, the picture for this number is blocked.
     */
    public boolean blockPicture = false;
    /**
     * Picture identifier, if any.
     */
    public String pictureId = null;
    /**
     * Person or business name. This is the full "display" name.
     */
    public String name = null;

    /**
     * First name, if parsed and/or stored separately.
     */
    public String firstName = null;

    /**
     * Last name, if parsed and/or stored separately.
     */
    public String lastName = null;

    /**
     * Business name, if available and stored separately.
     */
    public String businessName = null;

    /**
     * Creation time of record in database.
     */
    public Time createTime = null;
    /**
     * Latest refresh time of record from server.
     */
    public Time lastRefreshTime = null;
    /**
     * Last call time.
     */
    public Time lastCallTime = null;
    /**
     * City where phone number is assigned.
     */
    public String cityName = null;
    /**
     * State where phone number is assigned.
     */
    public String stateName = null;
    /**
     * State abbreviation.
     */
    public String stateAbbr = null;
    /**
     * Country where phone number is assigned.
     */
    public String countryName = null;

    /**
     * Content URI of the picture file.
     */
    public String imageFilename = null;

    /**
     * If true, the caller ID picture is preferred.
     */
    public boolean preferCidImage = false;
    /**
     * If true, notes the CNAM will not be returned.
     */
    public boolean cnamFiltered = false;
    /**
     * If true, A2C enabled for the number.
     */
    public boolean a2c = false;

    /**
     * Line type: 1 landline, 2 mobile, anything else unknown.
     */
    public int lineType = 0;

    /**
     * Record type code. Default (0) means unknown.
     */
    public int recordType = 0;
    /**
     * Numeric city identifier.
     */
    public int cityCode = 0;
    /**
     * Numeric state code.
     */
    public int stateCode = 0;
    /**
     * Area code (first three digits of number)
     */
    public int areaCode = 0;
    /**
     * NXX (second three digits)
     */
    public int typeCode = 0;
    /**
     * Cached person's photograph, if any.
     */
    public Bitmap picture = null;
    /**
     * Base 64 image data, if received but not decoded.
     */
    public byte[] base64Picture = null;

    /**
     * Raw (decoded) image data.
     */
    public byte[] rawPicture = null;
    /**
     * MIME type of the raw image data, if any.
     */
    public String pictureMimeType = null;
    /**
     * Set name parsing code to get first and last names.
     */
    NameFormatter nameFormatter;

    /**
     * Process possible filters and security restrictions.
     *
     * @param ctx           Application context, for loading data sources when needed.
     * @param number        A phone number, in normalized form.
     * @param record        Existing record fetched from database, may be null if not found.
     * @param dispName      Display name.
     * @param ps            Property set used for feature and preference checks.
     * @param m2madminTest  true to drop name and picture data when the display name differs from the record.
     * @return Visibility restrictions or alternate values based on configuration.
     */
    public static CallerIdEntry createEntry(Context ctx, final String number, final CallerIdEntry record, final String dispName, boolean showCity, boolean showState, boolean showName, boolean m2madminTest
            , PropertySet ps) {
        CallerIdEntry result = new CallerIdEntry();
        result.phoneNumber = number;
        result.name = dispName;

        // state flags
        boolean shutdown = EcidLicenseState.isShutdown(ps);
        if (!shutdown) {
            // address and preference flags always apply if not shutdown.
            result.preferCidImage = EcidLicenseState.isPrefSet(ps, "ShowPictureID");
            try {
                if ( EcidLicenseState.isFeatureActive(ps, "CityId") || EcidLicenseState.isFeatureActive(ps, "StateId")) {
                    // A filter entry for this number overrides the location lookup: all location
                    // fields are cleared, and countryName holds the filter text, or a single space
                    // if the filter is empty.
                    PropertyNode filterNode = PropertySet.getInstance().findProperty("Ops.CityIdFilters." + number, false);
                    if (filterNode != null) {
                        String cityIdFilter = filterNode.getValue(null);
                        result.cityName = null;
                        result.stateName = null;
                        result.stateAbbr = null;
                        result.countryName = TextUtils.isEmpty(cityIdFilter) ? " " : cityIdFilter;
                    } else {
                        CityIdLookup city = new CityIdLookup(ctx);
                        if (city.open()) {
                            try {
                            CityLocation loc = city.lookupNumber(number, showCity, showState, App.getMdn());
                            if (loc != null) {
                                // The state, country and code fields are always copied when a
                                // location is found. City comes through only when the CityId
                                // feature is active.
                                if (EcidLicenseState.isFeatureActive(ps, "CityId")) result.cityName = loc.getCity();
                                result.stateName = loc.getState();
                                result.stateAbbr = loc.stateAbbreviation;
                                result.countryName = loc.getCountry();
                                result.cityCode = loc.typeCode;
                                result.stateCode = loc.countryCode;
                                // Area code and NXX come from the lookup's npa and nxx fields.
                                result.areaCode = loc.npa;
                                result.typeCode = loc.nxx;
                            }
                            } finally {
                                // close() is always reached once open() has succeeded.
                                city.close();
                            }
                        }
                    }
                }
                boolean doName = EcidLicenseState.isFeatureActive(ps, "NameId");
                boolean doFnf = EcidLicenseState.isFeatureActive(ps, "FnF");
                boolean doM2M = EcidLicenseState.isFeatureActive(ps, "M2M");
                boolean doDispic = EcidLicenseState.isFeatureActive(ps, "DispPicMe");
                if (record != null) {
                    // The row number, the CNAM filter flag and the times are always copied from an
                    // existing record, even if every display feature is later off.
                    result.rowNumber = record.rowNumber;
                    result.cnamFiltered = record.cnamFiltered;
                    result.lastRefreshTime = record.lastRefreshTime;
                    result.lastCallTime = record.lastCallTime;
                    // With the m2madmin test on, a missing display name or one that does not match
                    // the record turns off name, M2M and picture display. FnF is not affected.
                    if (m2madminTest
                            && (TextUtils.isEmpty(dispName) || !dispName.equals(record.name))) {
                        // disallow name and picture display if names don't match
                        doName = false;
                        doM2M = false;
                        doDispic = false;
                    }
                }
                // The visibility override turns every feature back on, including those the
                // m2madmin test turned off, so it must come after that test.
                if (ps.getBoolean("State.Prefs.CacheVisibilityOverride")) {
                    result.preferCidImage = true;
                    doName = true;
                    doFnf = true;
                    doM2M = true;
                    doDispic = true;
                }
                if (doName || doM2M || doDispic || doFnf) {
                    EcidCache cache = EcidCache.getInstance(ctx);
                    if ( record != null) {
                        if (doName && showName) {
                            // A given display name is shown as-is, and the record name is the
                            // fallback.
                            if (dispName != null) {
                                result.name = dispName;
                            }
                            else {
                                result.name = record.name;
                            }
                            // The stored name parts are copied only when no display name was given
                            // or it matches the record, so they never disagree with the name
                            // shown.
                            if ((dispName == null) || dispName.equals(record.name)) {
                                result.firstName = record.firstName;
                                result.lastName = record.lastName;
                                result.businessName = record.businessName;
                            }
                        }
                        if (doM2M) {
                            result.inNetwork = record.inNetwork;
                        }
                        if (doDispic && showName) {
                            // A blocked picture clears all picture fields and sets blockPicture.
                            // Not preferring the caller ID image also clears them, but leaves
                            // blockPicture false.
                            if (cache.isBlockedPicture(number)) {
                                result.blockPicture = true;
                                result.pictureId = null;
                                result.picture = null;
                                result.imageFilename = null;
                            }
                            else if (!result.preferCidImage) {
                                result.pictureId = null;
                                result.picture = null;
                                result.imageFilename = null;
                            }
                            else if (!TextUtils.isEmpty(record.pictureId)) {
                                // The image is exposed as a content provider URI built from the
                                // stored file's name, not as a file path.
                                File theFile = PictureStore.findImage(record.pictureId);
                                if (theFile != null) {
                                    String filename = theFile.getName();
                                    Uri uri = Uri.withAppendedPath(CallerIdContentProvider.BASE_URI, filename );
                                    result.imageFilename = uri.toString();
                                }
                            }
                        }
                        result.lastRefreshTime = record.lastRefreshTime;
                        result.lastCallTime = record.lastCallTime;
                    }
                    if (doFnf) {
                        result.friendsAndFamily = cache.isFnf(number);
                    }
                    // Placeholder used only when name display is on but no name was found at all.
                    if (doName && showName && (result.name == null)) {
                        result.name = "Unknown Name";
                    }
                }
            } catch (Throwable ex) {
                Log.d("CNAMEntry", "Error getting cached data" + ex);
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     *
     * @param ctx   Context for DB access if needed.
     * @param number    Phone number string.
     * @param dispName      Display name.
     * @param showCity  true to show city
     * @param showState  true to show state
     * @param showName  true to show name
     * @param m2madminTest true to do m2m test. false if not needed.
     * @return  A caller ID entry.
     */
    public static CallerIdEntry lookup(Context ctx, final String number, final String dispName, boolean showCity, boolean showState, boolean showName, boolean m2madminTest) {
        PropertySet ps = PropertySet.getInstance();
        CallerIdEntry record = null;
        // When shut down, no cached record is read, and createEntry then returns only the number
        // and display name.
        if (!EcidLicenseState.isShutdown(ps)) {
            EcidCache callerIdCache = EcidCache.getInstance(ctx);
            record = callerIdCache.findRow(number);
        }
        return createEntry( ctx, number, record, dispName, showCity, showState, showName, m2madminTest, ps);
    }

    private static CRC32 crc;

    /**
     * Update the CRC calculation for a string. Null and empty string have no effect.
     * @param crc   CRC object, locked.
     * @param val   Value to update from.
     */
    private static void updateCrc(CRC32 crc, String val) {
        // String bytes use the platform default charset, so checksums can differ between devices
        // with different default charsets.
        if (!TextUtils.isEmpty(val)) crc.update(val.getBytes());
    }

    /**
     * Convert the data from this entry into an intent.
     *
     * @param intent Intent to append to, or null to create a new one.
     * @return The resulting intent.
     */
    public Intent fillIntent(Intent intent) {
        if (intent == null) intent = new Intent();
        // Null fields become empty strings so receivers always get a string extra. Values are
        // trimmed.
        intent.putExtra("cid_pNumber", (phoneNumber != null) ? phoneNumber.trim() : "");
        intent.putExtra("cid_pCityName", (cityName != null) ? cityName.trim() : "");
        intent.putExtra("cid_pStateName", (stateName != null) ? stateName.trim() : "");
        intent.putExtra("cid_pStateAbbr", (stateAbbr != null) ? stateAbbr.trim() : "");
        intent.putExtra("cid_pCountryName", (countryName != null) ? countryName.trim() : "");
        intent.putExtra("cid_pCompany", (businessName != null) ? businessName.trim() : "");
        intent.putExtra("cid_pName", (name != null) ? name.trim() : "");
        // The display name passes true, so a filtered CNAM can still be returned here.
        intent.putExtra("cid_pDisplayName", displayName(true));
        intent.putExtra("cid_pFirstName", (firstName != null) ? firstName.trim() : "");
        intent.putExtra("cid_pLastName", (lastName != null) ? lastName.trim() : "");
        intent.putExtra("cid_pImage", (imageFilename != null) ? imageFilename.trim() : "");
        intent.putExtra("cid_bSameNetwork", inNetwork);
        intent.putExtra("cid_bFriends", friendsAndFamily);
        intent.putExtra("cid_bPreferCidImage", preferCidImage);
        return intent;
    }

    /**
     * Copy entry-held state into a contact.
     *
     * @param filter        Null for system contact, filter name otherwise.
     * @param filterAccount Name of underlying account.
     * @return Resulting Uri.
     */
    public Uri upsertContact(Context ctx, Uri cursorPoint, String filter, String filterAccount) {
        return ContactUtils.upsertContact(ctx, cursorPoint, filter, filterAccount, this);
    }

    /**
     * Copy entry-held state into a contact.
     *
     * @param filter        Null for system contact, filter name otherwise.
     * @param filterAccount Name of underlying account.
     * @return Resulting Uri.
     */
    public Uri insertContact(Context ctx, String filter, String filterAccount) {
        return ContactUtils.insertContact(ctx, this, filter, filterAccount);
    }

    /**
     * Return the formatted phone number
     *
     * @return formatted version of phoneNumber
     */
    public String formattedNumber() {
        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    /**
     * Return the best fully formatted display name for the entry.
     *
     * @return user name, or company name, or CNAM, or blank string with nothing set.
     */
    public String displayName(boolean getFilteredName) {
        boolean hasFirst = !TextUtils.isEmpty(firstName);
        boolean hasLast = !TextUtils.isEmpty(lastName);
        if (hasFirst && hasLast) {
            return firstName + " " + lastName;
        } else if (hasFirst) {
            return firstName;
        } else if (hasLast) {
            return lastName;
        } else if (!TextUtils.isEmpty(businessName)) {
            return businessName;
        } else if (cnamFiltered && !getFilteredName) {
            // don't return a full name for the filtered version
            return "";
        }
        return properCaseName();
    }

    /**
     * Check if this record has any data to show.
     *
     * @return true if it has a name.
     */
    public boolean hasAnyData() {
        // A filtered CNAM counts as having no data even when names are present.
        return !cnamFiltered && (!TextUtils.isEmpty(businessName)
                || !TextUtils.isEmpty(name) || !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName));
    }

    /**
     * Check if this record has any person names to show.
     *
     * @return true if it has a first name or last name.
     */
    public boolean hasPersonName() {
        return !TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName);
    }

    /**
     * Check if this record has any business name.
     *
     * @return true if it has a company.
     */
    public boolean hasCompany() {
        return !TextUtils.isEmpty(businessName);
    }

    /**
     * Return the position of the comma in the name.
     *
     * @return The first comma in the name field, or -1 if no comma exists or the name is empty.
     */
    public int commaIndex() {
        return TextUtils.isEmpty(name) ? -1 : name.indexOf(',');
    }

    /**
     * Return the first and last names from the name.
     *
     * @return the parts split by the name formatter, or two empty strings if no formatter is set.
     */
    public String[] nameParts() {
        String name = properCaseName();
        // nameFormatter is set only by properCaseName, which runs just above, so an empty name
        // gives two empty strings.
        return (nameFormatter != null ? nameFormatter.splitName(name) : new String[]{"", ""});
    }

    /**
     * Check if this entry is stale, meaning we have exceeded the configured refresh interval.
     *
     * @return false if the CNAM is filtered; otherwise true if (lastRefreshTime == null) OR ((cacheRefreshInterval > 0)  AND  (current time - lastRefreshTime >= cacheRefreshInterval))
     */
    public boolean isStale() {
        if (cnamFiltered) return false;
        else if (lastRefreshTime == null) return true;
        else {
            long refreshInterval = PropertySet.getInstance().getIntOr("Ops.CacheRefreshInterval",0);
            // The interval is in seconds. For example, 3600 means stale after one hour since the
            // last refresh. Zero or less means the entry never goes stale by age.
            return (refreshInterval > 0) && (System.currentTimeMillis() - lastRefreshTime.toMillis(false) >= (refreshInterval * 1000));
        }
    }

    /**
     * Check the name for proper casing, assuming we have a name at all.
     *
     * @return Name field formatted for proper case if enabled, or an empty string if there is no name.
     */
    public String properCaseName() {
        if (!TextUtils.isEmpty(name)) {
            PropertySet ps = PropertySet.getInstance();
            boolean cchange = ps.getBoolean("Ops.ProperCaseCnam");
            if (cchange) {
                // The casing rules are reloaded from properties on every call when proper casing
                // is on, so property changes take effect at once.
                NameFormatter.loadRules(ps.getString("Ops.PnForceLower"), ps.getString("Ops.PnForceUpper"),
                        ps.getString("Ops.PnForceProper"), ps.getString("Ops.PnIgnorePrefix"),
                        ps.getString("Ops.PnForceLowerPrefix"), ps.getString("Ops.PnForceProperPrefix"));
            }
            // A new formatter is made each time, and it is the one nameParts uses later.
            nameFormatter = new NameFormatter();
            return nameFormatter.formatName(this.name, cchange);
        }
        return "";
    }

    /**
     * Return a static CRC calculator. Default keeps one for the entry class.
     *
     * @return Static CRC calculator.
     */
    protected CRC32 getCrc() {
        // This lazy creation is not locked, so two threads could each create their own CRC object
        // on first use.
        if (crc == null) crc = new CRC32();
        return crc;
    }

    /**
     * Retrieve the checksum for the entry. Access to the shared CRC object
     * is synchronized.
     *
     * @return Checksum value for the entry, using the current fields. This does
     * not use any string encoding; gets the bytes from the default system locale.
     */
    public long computeChecksum() {
        // shared crc object, locked while in use
        CRC32 crc = getCrc();
        // The CRC object is shared by all entries, so reset, update and read must stay inside one
        // lock.
        synchronized (crc) {
            crc.reset();
            updateCrc(crc, phoneNumber);
            updateCrc(crc, pictureId);
            updateCrc(crc, name);
            updateCrc(crc, firstName);
            updateCrc(crc, lastName);
            updateCrc(crc, businessName);
            // Fields that are null or empty add nothing, so, for example, a null name and an empty
            // name give the same checksum.
            updateCrc(crc, inNetwork ? "1" : "0");
            return crc.getValue();
        }
    }

    /**
     * Load a picture if needed into the "picture" field from the pictureId field.
     *
     * @return 0 if done, -8 if there is no picture ID, -6 if picture can't be retrieved locally.
     */
    public int loadPicture() {
        int result = 0;
        if (picture == null) {
            // -8 means no picture ID and -6 means decoding failed. An already loaded picture
            // returns 0 without decoding again.
            if (pictureId == null) result = -8;
            else {
                picture = PictureStore.loadBitmap(pictureId);
                if (picture == null) result = -6;
            }
        }
        return result;
    }

    /**
     * @return A brief string describing the contents if this object.
     */
    public String toString() {
        String sLineType = "A";
        // Unknown line and record type codes both print as "A".
        switch (lineType) {
            case 1:
                sLineType = "L";
                break;
            case 2:
                sLineType = "M";
                break;
        }
        String sRecordType = "A";
        switch (recordType) {
            case 1:
                sRecordType = "B";
                break;
            case 2:
                sRecordType = "C";
                break;
            case 3:
                sRecordType = "E";
                break;
        }
        return "{ phone number " + ((phoneNumber != null) ? "\"" + phoneNumber + "\"" : "(null)")
                + ", row " + rowNumber
                + ", name " + ((name != null) ? "\"" + name + "\"" : "(null)")
                + ", fname " + ((firstName != null) ? "\"" + firstName + "\"" : "(null)")
                + ", lname " + ((lastName != null) ? "\"" + lastName + "\"" : "(null)")
                + ", bname " + ((businessName != null) ? "\"" + businessName + "\"" : "(null)")
                + ", city name " + ((cityName != null) ? "\"" + cityName + "\"" : "(null)")
                + ", state name " + ((stateName != null) ? "\"" + stateName + "\"" : "(null)")
                + ", state abbr " + ((stateAbbr != null) ? "\"" + stateAbbr + "\"" : "(null)")
                + ", country name " + ((countryName != null) ? "\"" + countryName + "\"" : "(null)")
                + ", in network " + inNetwork
                + ", fnf " + friendsAndFamily
                + ", block picture " + blockPicture
                + ", prefer cid image " + preferCidImage
                + ", CNAM filtered " + cnamFiltered
                + ", a2c " + a2c
                + ", line type " + sLineType
                + ", record type " + sRecordType
                + ", picture ID " + ((pictureId != null) ? "\"" + pictureId + "\"" : "(null)")
                + ", image filename " + ((imageFilename != null) ? "\"" + imageFilename + "\"" : "(null)")
                + ", picture " + ((picture != null) ? "<bitmap object>" : "(null)")
                + ", base 64 picture " + ((base64Picture != null) ? "<" + base64Picture.length + " bytes>" : "(null)")
                + ", raw picture " + ((rawPicture != null) ? "<" + rawPicture.length + " bytes>" : "(null)")
                + ", create time " + ((createTime != null) ? "\"" + createTime.format3339(false) + "\"" : "(null)")
                + ", last refresh time " + ((lastRefreshTime != null) ? "\"" + lastRefreshTime.format3339(false) + "\"" : "(null)")
                + ", last call time " + ((lastCallTime != null) ? "\"" + lastCallTime.format3339(false) + "\"" : "(null)")
                + " }";
    }
}
