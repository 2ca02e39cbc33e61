/*
 * Read-only content provider that answers three URIs. The lookup URI returns caller-id rows,
 * either for the phone number given as the selection or for every number in EcidCache when the
 * selection is empty. The version and options URIs return single rows built from a CityIdLookup.
 * The lookup paths first run parseFlags, which writes the includeSystem and checkNanp fields that
 * addCallerIdRow then reads; that shared state is why both lookup entry points are synchronized.
 * Insert, update and delete change nothing, and openFile serves read-only files from the "img"
 * folder under the app's files directory.
 */
package com.talmelix.ecid;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CallerIdContentProvider extends ContentProvider implements Constants {
	/**
	 * All four URIs use the authority registered in URI_MATCHER, but BASE_URI has no matcher
	 * entry, so query and getType reject it with IllegalArgumentException.
	 */
	public static final Uri LOOKUP_URI = Uri.parse("content://com.talmelix.ecid/lookup");
	public static final Uri VERSION_URI = Uri.parse("content://com.talmelix.ecid/version");
	public static final Uri OPTIONS_URI = Uri.parse("content://com.talmelix.ecid/options");
	public static final Uri BASE_URI = Uri.parse("content://com.talmelix.ecid");
	
	/**
	 * Column order must match the row indices filled in addCallerIdRow, which writes exactly these
	 * 20 positions.
	 */
	private static final String[] LOOKUP_COLUMNS = {
		"_ID",					// integer
		"_COUNT",				// integer
		"cid_pNumber",			// string
		"cid_pCityName",		// string
		"cid_pStateName",		// string
		"cid_pStateAbbr",		// string
		"cid_pCountryName",		// string
		"cid_pCompany",			// string
		"cid_pName",			// string
		"cid_pFirstName",		// string
		"cid_pLastName",		// string
		"cid_pImage",			// string
		"cid_bSameNetwork",		// integer
		"cid_bFriends",			// integer
		"cid_bPreferCidImage",	// integer
		"cid_bNoOutgoingCallRestriction",	// integer
		"cid_lLastRefreshTime",	// long
		"cid_lLastCallTime",	// long
		"cid_iRowNumber",		// integer
		"cid_pDisplayName"		// string
	};
	
	private static final String[] VERSION_COLUMNS = {
		"_ID",
		"_COUNT",
		"version"
	};
	
	/**
	 * The "version" column here carries the client id from EcidUtils.buildClientId, while
	 * "cdl_version" carries the lookup database version.
	 */
	private static final String[] OPTIONS_COLUMNS = {
		"_ID",
		"_COUNT",
		"version",
		"cdl_version",
		"add_contacts_override"
	};
	
	/**
	 * Codes 1, 2 and 3 stand for lookup, version and options; any other URI matches NO_MATCH and
	 * falls to the default branch of query and getType.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.talmelix.ecid", "lookup", 1);
		URI_MATCHER.addURI("com.talmelix.ecid", "version", 2);
		URI_MATCHER.addURI("com.talmelix.ecid", "options", 3);
	}

    /**
     * Returns a cursor with no rows, not null, when the lookup database cannot be opened; close is
     * only reached after a successful open.
     */
    private Cursor getVersionCursor() {
		MatrixCursor cursor = new MatrixCursor(VERSION_COLUMNS, 1);
		CityIdLookup lookup = new CityIdLookup(getContext());
		if (lookup.open()) {
			Object[] row = new Object[3];
			row[0] = Integer.valueOf(1);
			row[1] = Integer.valueOf(1);
			row[2] = lookup.getVersion();
			lookup.close();
			cursor.addRow(row);
		}
		return cursor;
    }
    
    /**
     * add_contacts_override is 1 when the NameId feature is active and 0 otherwise; the client id
     * and license flag are read before the database is opened, and an empty cursor results if
     * opening fails.
     */
    private Cursor getOptionsCursor() {
		MatrixCursor cursor = new MatrixCursor(OPTIONS_COLUMNS, 1);
		
        String cid = EcidUtils.buildClientId(getContext());
        PropertySet ps = PropertySet.getInstance();
        boolean nameIdActive = EcidLicenseState.isFeatureActive(ps, "NameId");
        int addContacts = nameIdActive ? 1 : 0;
		CityIdLookup lookup = new CityIdLookup(getContext());
		if (lookup.open()) {
			Object[] row = new Object[5];
			row[0] = Integer.valueOf(1);				// _ID
			row[1] = Integer.valueOf(1);				// _COUNT
			row[2] = cid;								// version
			row[3] = lookup.getVersion();				// cdl_version
			row[4] = Integer.valueOf(addContacts);		// add_contacts_override
			lookup.close();
			cursor.addRow(row);
		}
		return cursor;
    }
    
    /**
     * Per-query flags written by parseFlags and read by addCallerIdRow; as instance fields they
     * are shared by concurrent queries.
     */
    boolean includeSystem;
    boolean checkNanp;
    
    /**
     * The number is reduced to its network portion (formatting characters removed) and the country
     * code is stripped before lookup; a null entry adds no row, and the same cursor is returned
     * either way.
     */
    protected Cursor addCallerIdRow(MatrixCursor cursor, String phNumber, int rowcount) {
		phNumber = EcidUtils.stripCountryCode(PhoneNumberUtils.extractNetworkPortion(phNumber));
    	CallerIdEntry entry = CallerIdEntry.lookup(getContext(), phNumber, null, includeSystem, checkNanp, true, false);
		if (entry != null) {
			int _id;
			// For cityCode 1 or 2, a nonzero stateCode is used as is; otherwise areaCode 212 and
			// typeCode 5 give 1000000 + 212000 + 5 = 1212005. Any other cityCode gives 10000 + 212
			// = 10212.
			switch (entry.cityCode) {
			case 1:
			case 2:
				_id = (entry.stateCode != 0) ? entry.stateCode : (1000000 + entry.areaCode * 1000 + entry.typeCode);
				break;
			default:
				_id = 10000 + entry.areaCode;
				break;
			}
			String displayName = entry.properCaseName();
			Object[] row = new Object[20];
			row[0] = Integer.valueOf(_id);									// _ID
			row[1] = Integer.valueOf(rowcount);								// _COUNT
			row[2] = entry.phoneNumber;										// cid_pNumber
			row[3] = entry.cityName;										// cid_pCityName
			row[4] = entry.stateName;										// cid_pStateName
			row[5] = entry.stateAbbr;										// cid_pStateAbbr
			row[6] = entry.countryName;										// cid_pCountryName
			row[7] = entry.businessName;									// cid_pCompany
			row[8] = displayName;											// cid_pName
			row[9] = entry.firstName;										// cid_pFirstName
			row[10] = entry.lastName;										// cid_pLastName
			row[11] = entry.imageFilename;									// cid_pImage
			row[12] = Integer.valueOf(entry.inNetwork ? 1 : 0);				// cid_bSameNetwork
			row[13] = Integer.valueOf(entry.friendsAndFamily ? 1 : 0);		// cid_bFriends
			row[14] = Integer.valueOf(1);									// cid_bPreferCidImage
			row[15] = Integer.valueOf(0);									// cid_bNoOutgoingCallRestriction
			// Missing times are reported as 0 rather than null, so both long columns are always
			// filled.
			row[16] = Long.valueOf(entry.lastRefreshTime != null ? entry.lastRefreshTime.toMillis(false) : 0);		// cid_lLastRefreshTime
			row[17] = Long.valueOf(entry.lastCallTime != null ? entry.lastCallTime.toMillis(false) : 0);			// cid_lLastCallTime
			row[18] = Integer.valueOf(entry.rowNumber);						// cid_iRowNumber
			row[19] = entry.displayName(true);								// cid_pDisplayName
			cursor.addRow(row);
		}
    	return cursor;
    }
    
    /**
     * The selection string is the phone number itself, so the result holds at most one row, and
     * its _COUNT is 1.
     */
    protected synchronized Cursor queryLookup(String phNumber, String[] arg1) {
    	parseFlags(arg1);
		MatrixCursor cursor = new MatrixCursor(LOOKUP_COLUMNS, 1);
		return addCallerIdRow(cursor, phNumber, 1);
    }
    
    /**
     * Both flags are reset to true on every call so a previous query's arguments never carry over;
     * an argument starting with "system" clears includeSystem, an exact "NOT-NANP" clears
     * checkNanp, and null arrays or entries are ignored.
     */
    protected void parseFlags(String[] arg1) {
    	includeSystem = true;
    	checkNanp = true;
    	if (arg1 != null) {
    		for (int i = 0; i < arg1.length; i++) {
    			String s = arg1[i];
    			if (s != null) {
    				if (s.startsWith("system")) {
    					includeSystem = false;
    				} else if (s.equals("NOT-NANP")) {
    					checkNanp = false;
    				}
    			}
    		}
    	}
    }
    
    /**
     * Returns null, not an empty cursor, when the cache has no rows. Every row's _COUNT is the
     * cache's row count even when some numbers find no entry and add no row, so the cursor can
     * hold fewer rows than that count.
     */
    protected synchronized Cursor queryCachedLookups(String[] args) {
    	parseFlags(args);
    	Cursor cursor;
    	EcidCache cache = EcidCache.getInstance(App.instance);
    	int rows = cache.countRows();
    	if (rows == 0) {
    		cursor = null;
    	} else {
    		MatrixCursor matrixCursor = new MatrixCursor(LOOKUP_COLUMNS, rows);
    		String[] phNumbers = cache.getRowNumbers();
    		if (phNumbers != null) {
    			for (String phNumber : phNumbers) {
    		    	addCallerIdRow(matrixCursor, phNumber, rows);
    			}
    		}		
    		cursor = matrixCursor;
    	}
    	return cursor;
    }

	/**
	 * Delete, insert and update change nothing: they return 0, null and 0.
	 */
	@Override
	public int delete(Uri uri, String arg1, String[] arg2) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
        String mimeType;

        switch (URI_MATCHER.match(uri)) {
            case 1:
                mimeType = "vnd.android.cursor.item/vnd.com.talmelix.ecid";
                break;
            case 2:
                mimeType = "vnd.android.cursor.item/vnd.com.talmelix.ecid.version";
                break;
            case 3:
                mimeType = "vnd.android.cursor.item/vnd.com.talmelix.ecid.options";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues arg1) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Length -1 is AssetFileDescriptor.UNKNOWN_LENGTH, so the descriptor covers the whole file
        // from offset 0.
        ParcelFileDescriptor pfd = openFile(uri, mode);
        return new AssetFileDescriptor(pfd, 0, -1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {
		// The mode must be exactly "r"; "rw", "w" or null all raise SecurityException.
		if (!TextUtils.equals(mode, "r")) {
			// Only reading is supported
			throw new SecurityException("Can only request ReadOnly access to " + uri.toString());
		} else {
			String fileName = uri.getPath().substring(1);
			File imgCache = new File(getContext().getFilesDir(), "img/");
			File file = new File(imgCache, fileName);

			// only files inside the image cache may be opened
			boolean insideCache;
			try {
				// Canonical paths resolve ".." and symbolic links before the prefix test;
				// appending the separator keeps a sibling such as "img2" from matching and also
				// excludes the img directory itself.
				insideCache = file.getCanonicalPath().startsWith(imgCache.getCanonicalPath() + File.separator);
			} catch (IOException e) {
				// A path that cannot be canonicalized is treated as outside the cache.
				insideCache = false;
			}
			if (!insideCache) {
				throw new FileNotFoundException(uri.toString());
			}

			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        switch (URI_MATCHER.match(uri)) {
            case 1:
        		// With no selection, selectionArgs only supply flags and all cached numbers are
        		// looked up; projection and sortOrder are ignored on every branch.
        		if (TextUtils.isEmpty(selection)) {
        			cursor = queryCachedLookups(selectionArgs);
        		} else {
        			cursor = queryLookup(selection, selectionArgs);
        		}
                break;
            case 2:
            	cursor = getVersionCursor();
                break;
            case 3:
            	cursor = getOptionsCursor();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
