/*
 * Answers caller id queries from other apps on three URIs under com.talmelix.ecid: lookup returns
 * one row describing a phone number, version returns the local store's version, and options
 * returns client info together with that version. query picks the case from the uriMatcher codes 1
 * to 3. A lookup first checks in HandsetState that City ID is enabled; then parseLookupArgs sets
 * the two flags that addLookupRow passes to CnamEntry.lookup. Results are built in memory as
 * MatrixCursor rows, and insert, update and delete change nothing.
 */
package com.talmelix.cityid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.cityid.state.HandsetState;

public class CallerIdContentProvider extends ContentProvider implements CityIdComponent {

    public final static Uri lookupUri = Uri.parse("content://com.talmelix.ecid/lookup");
    public final static Uri versionUri = Uri.parse("content://com.talmelix.ecid/version");
    public final static Uri optionsUri = Uri.parse("content://com.talmelix.ecid/options");
    public final static Uri baseUri = Uri.parse("content://com.talmelix.ecid");

    /**
     * The row built in addLookupRow is matched to these columns by position, so its object array
     * must keep exactly this order and length of 18 entries.
     */
    private final static String[] lookupColumns = { "_ID", "_COUNT"/*1*/, "cid_pNumber"/*2*/, "cid_pCityName"/*3*/, "cid_pStateName"/*4*/, "cid_pStateAbbr"/*5*/, "cid_pCountryName"/*6*/, "cid_pCompany"/*7*/, "cid_pName"/*8*/, "cid_pFirstName"/*9*/, "cid_pLastName"/*10*/, "cid_pImage"/*11*/, "cid_bSameNetwork"/*12*/, "cid_bFriends"/*13*/, "cid_bPreferCidImage"/*14*/, "cid_bNoOutgoingCallRestriction"/*15*/, "cid_pLastRefreshTime"/*16*/, "cid_pLastCallTime"/*17*/};
    private final static String[] versionColumns = { "_ID", "_COUNT", "version"};
    private final static String[] extendedVersionColumns = { "_ID", "_COUNT", "version", "cdl_version", "add_contacts_override" };
    /**
     * The codes 1, 2 and 3 registered below are the cases that getType and query switch on.
     */
    private final static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.talmelix.ecid","lookup",1);
        uriMatcher.addURI("com.talmelix.ecid","version",2);
        uriMatcher.addURI("com.talmelix.ecid","options",3);
    }

    private Cursor buildVersionCursor() {
        MatrixCursor c = new MatrixCursor(versionColumns,1);
        CidStore db = new CidStore(getContext());
        db.open();
        // The store is opened only to read its version and is closed before the cursor is
        // returned, so the cursor holds no database reference.
        c.addRow(new Object [] { new Integer(1), new Integer(1), db.getVersion()});
        db.close();
        return c;
    }

    private Cursor buildExtendedVersionCursor() {
        MatrixCursor c = new MatrixCursor(extendedVersionColumns,1);
        String clientInfo = NetworkUtils.getClientInfo(getContext());
        CidStore db = new CidStore(getContext());
        db.open();
        // In this cursor the version column carries the client info string, cdl_version carries
        // the store version, and add_contacts_override is always 0.
        Object [] row = {  new Integer(1), new Integer(1), clientInfo, db.getVersion(), new Integer(0)};
        db.close();
        c.addRow(row);
        return c;
    }

    protected Cursor addLookupRow(MatrixCursor c, String selection, int uid) {
        // extractNetworkPortion keeps only the dialable part of the selection before
        // normalization, so formatting characters are removed before the lookup.
        String normalized = NetworkUtils.normalizePhoneNumber(PhoneNumberUtils.extractNetworkPortion(selection));
        // Reads include_system and nanp_enabled, so parseLookupArgs must run first for the same
        // request.
        CnamEntry e = CnamEntry.lookup(getContext(),normalized,null,include_system,nanp_enabled,true,false);
        if (e != null) {
            int id;
            switch (e.flags) {
                case 1:
                case 2:
                    // Example: flags 1 with countryCode 0, npa 206 and nxx 555 gives 1000000 +
                    // 206000 + 555 = 1206555; a nonzero country code becomes the id directly, and
                    // other flags give 10000 + npa, here 10206.
                    id = e.countryCode == 0 ? 1000000+1000*e.npa+e.nxx : e.countryCode;
                    break;
                default:
                    id = 10000+e.npa;
                    break;
            }
            // uid fills _COUNT, booleans become 1 or 0, and a missing time is written as the text
            // "null" rather than as a null value.
            Object [] row = {new Integer(id), new Integer(uid), e.phoneNumber,  e.cityName,  e.stateName, e.stateAbbr, e.countryName, e.image, e.queryName, e.label, e.displayName, e.adminMessage, new Integer(e.cached ? 1 : 0), new Integer(e.fromNetwork ? 1 : 0), new Integer(1), new Integer(0), e.expireTime != null ? e.expireTime.format3339(false) : "null", e.pollTime != null ? e.pollTime.format3339(false) : "null" };
            int count = 0;
            for (Object o : row) {
                count++;
            }
            // If the lookup finds nothing the cursor stays empty, whereas a disabled service makes
            // queryLookup return null instead.
            c.addRow(row);
        }
        return c;
    }

    protected Cursor queryEmptySelection(String [] args) {
        // An empty selection always yields a null cursor here.
        return null;
    }

    protected Cursor queryLookup(String selection, String[] args) {
        HandsetState hs = new HandsetState(getContext());
        // The state is loaded fresh for every query, so a change to the enabled flag takes effect
        // on the next lookup.
        hs.loadCurrentState();
        if (!hs.cityIdEnabled) {
            return null;
        }
        MatrixCursor c = new MatrixCursor(lookupColumns,1);
        synchronized (this) {
            parseLookupArgs(args);
            addLookupRow(c, selection, 1);
        }
        return c;
    }

    /**
     * Instance fields shared between parseLookupArgs and addLookupRow; they are reset to true at
     * the start of every parse.
     */
    boolean include_system, nanp_enabled;

    protected void parseLookupArgs(String [] args) {
        include_system = true;
        nanp_enabled = true;
        if (args != null) {
            for (String arg : args) {
                if (arg == null)
                    continue;
                // Any argument beginning with "system" turns off include_system, while "NOT-NANP"
                // must match exactly; null and other arguments are ignored.
                if (arg.startsWith("system")) {
                    include_system = false;
                    continue;
                }
                
                if (arg.equals("NOT-NANP")) {
                    nanp_enabled = false;
                    continue;
                }
            }
        }
        else {
        Log.d("CallerIdContentProvider", "No Lookup Args.");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // A URI that doesn't match throws instead of returning null.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/vnd.com.talmelix.ecid";
            case 2:
                return "vnd.android.cursor.item/vnd.com.talmelix.ecid.version";
            case 3:
                return "vnd.android.cursor.item/vnd.com.talmelix.ecid.options";
        }
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        ParcelFileDescriptor pfd;
        pfd = openFile(uri,mode);
        return new AssetFileDescriptor(pfd,0,AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.w("CallerIdContentProvider", "=====================================================query from calllog===================");
        Cursor c;
        switch (uriMatcher.match(uri)) {
            case 1:
                // TextUtils.isEmpty treats null and "" alike, so both go to queryEmptySelection.
                if (TextUtils.isEmpty(selection)) {
                    c = queryEmptySelection(selectionArgs);
                } else {
                    c = queryLookup(selection,selectionArgs);
                }
                break;
            case 2:
                c = buildVersionCursor();
                break;
            case 3:
                c = buildExtendedVersionCursor();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return c;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
