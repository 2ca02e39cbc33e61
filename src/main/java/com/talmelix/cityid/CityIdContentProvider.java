/*
 * Serves read-only queries under a fixed authority: a phone-number location lookup, the lookup
 * database version, and a client info string. Each URI path maps to a code (1 lookup, 2 version, 3
 * item ID) that both getType and query switch on. Every query opens its own CityIdLookup and builds a
 * MatrixCursor of at most one row. Lookups are refused with a null cursor when the loaded
 * HandsetState has the feature disabled. Insert, update and delete are no-ops.
 */
package com.talmelix.cityid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

/**
 * The CityIdContentProvider class implements ContentProvider so that
 * CityID lookups, the database version and the item ID are available
 * to Android clients.
 *
 */
public class CityIdContentProvider extends ContentProvider
    implements CityIdComponent
{
    /* Reference to the Content URI identifying this provider.
     */
    public static final Uri lookupUri = Uri.parse("content://com.talmelix.cityid/lookup");
    public static final Uri versionUri = Uri.parse("content://com.talmelix.cityid/version");
    public static final Uri itemIdUri = Uri.parse("content://com.talmelix.cityid/itemid");

    /**
     * Reference to the internal database columns.
     */
	private static final String[] lookupColumns = new String[] {
	       	"_ID",
	       	"_COUNT",
	    	"city",
	    	"state",
	    	"st",
	    	"country",
	    	"isnanp"
	};

    private static final String[] versionColumns = new String[] {
            "_ID",
            "_COUNT",
            "version",
    };

    private static final String[] itemIdColumns = new String[] {
            "ITEM ID",
    };

    /**
     * Reference to the internal UriMatcher
     */
	private static final UriMatcher uriMatcher =
		new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		// These codes are the case labels in getType and query. Adding a path needs a case in
		// both, or the URI is rejected with IllegalArgumentException.
		uriMatcher.addURI("com.talmelix.cityid", "lookup", 1);
        uriMatcher.addURI("com.talmelix.cityid", "version", 2);
        uriMatcher.addURI("com.talmelix.cityid", "itemid", 3);
	}

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Nothing can be deleted. The call always reports zero rows affected.
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        String type;
        switch (uriMatcher.match(uri))
        {
            case 1:
                type = "vnd.android.cursor.item/vnd.com.talmelix.cityid";
                break;
            case 2:
                type = "vnd.android.cursor.item/vnd.com.talmelix.cityid.version";
                break;
            case 3:
                type = "vnd.android.cursor.item/vnd.com.talmelix.cityid.itemid";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }



    @Override
    public boolean onCreate()
    {
        return false;
    }

    private Cursor buildVersionCursor() {
        // The row has ID 1, count 1 and the version read from the store.
        MatrixCursor cursor = new MatrixCursor(versionColumns, 1);
        CityIdLookup store = new CityIdLookup(getContext());
        store.openDatabase();
        cursor.addRow(new Object[] { new Integer(1), new Integer(1), store.getVersion() });
        store.close();
        return cursor;
    }

    private Cursor buildItemIdCursor()
    {
        MatrixCursor cursor = new MatrixCursor(itemIdColumns, 1);
        // The single "ITEM ID" column holds whatever NetworkUtils.getClientInfo returns for
        // this context.
        String infoString = NetworkUtils.getClientInfo(getContext());

        cursor.addRow(new Object[] { infoString });
        return cursor;
    }

	protected Cursor buildLookupCursor(String number, String[] args)
	{
        boolean excludeOOM = true;
		boolean hideNanp = false;
        // Options arrive as strings: one starting with "system" turns off the out-of-market
        // exclusion, an exact "NANP" sets hideNanp, and null or "incoming..." entries are ignored.
        if (null != args)
        {
            for (String arg : args)
            {
                if (null == arg)
                {
                    // ignore
                }
                else if (arg.startsWith("system"))
                {
                    excludeOOM = false;
                }
                else if (arg.startsWith("incoming"))
                {
                    // ignore
                }
                else if (arg.equals("NANP"))
                {
                    hideNanp = true;
                }
            }
        }

		MatrixCursor cursor = new MatrixCursor(lookupColumns, 1);
		// Fixed answers bypass the database. 411 on the "vzw" carrier, and three spellings of one
		// test number, put a label in the country column with ID 0 and NANP 0.
		if (number.equals("411") && TalmelixBuild.CAR.equalsIgnoreCase("vzw"))
		{
			cursor.addRow(new Object[] { new Integer(0), new Integer(1), "", "", "", "411 Search", new Integer(0) });
		}
        else if (number.equals("0000123456") ||
                 number.equals("000-012-3456") ||
                 number.equals("+0000123456"))
		{
			cursor.addRow(new Object[] { new Integer(0), new Integer(1), "", "", "", getContext().getString(R.string.voip), new Integer(0) });
		}
		else // perform the lookup here
		{
		    CityIdLookup store = new CityIdLookup(getContext());
		    PhoneLocation found = null;
		    store.openDatabase();
		    try {
            TelephonyManager tm = (TelephonyManager) (getContext().getSystemService(Context.TELEPHONY_SERVICE));
            // The device's own line number is passed to the store along with the number being
            // looked up.
            String lineNumber = tm.getLine1Number();
            found = store.lookup(number, excludeOOM, hideNanp, lineNumber);
		    } finally {
		    store.close();
		    }
			// When nothing is found, the cursor is returned with no rows, not null.
			if (found != null)
			{
			    switch (found.flags)
			    {
			        case 1:
			        case 2:
                        int index = 0;
                        boolean isNANP = false;
                        // Flags 1 and 2 give a full row. The ID is the country code when it is
                        // non-zero, otherwise 1000000 + npa*1000 + nxx. For example, npa 206 and
                        // nxx 555 give 1206555, with isnanp set to 1.
                        if (0 != found.cc)
                        {
                            index = found.cc;
                        }
                        else
                        {
                            index = 1000000 + found.npa*1000 + found.nxx;
                            isNANP = true;
                        }
			            cursor.addRow(new Object[] {
			                    new Integer(index),  // ID
                                new Integer(1),  // Count
                                found.getCityName(), // City
                                found.getStateName(), // State
                                found.stateAbbr, // State abbr
                                found.getCountryName(), // Country
                                new Integer(isNANP ? 1 : 0)}); // NANP?
			            break;
			        default :
                        // Any other flag value yields only the state name, with ID 10000 + npa
                        // (for example, 206 gives 10206) and isnanp 1.
                        cursor.addRow(new Object[] {
                                    new Integer(10000+found.npa),  // ID
                                    new Integer(1),  // Count
                                    "",              // City
                                    found.stateName, // State
                                    "",              // State abbr
                                    "",              // Country
                                    new Integer(1)});// NANP
			            break;
			    }
			}
		}


		return cursor;
	}// buildCursor

    /**
     * Performs a query on the City ID database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String number, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor;

        switch (uriMatcher.match(uri))
        {
                case 1:
                // Each lookup loads a fresh HandsetState rather than the application's cached one,
                // so a change to the enabled flag takes effect on the next query.
                HandsetState state = new HandsetState(getContext());
                state.loadCurrentState();
                if (!state.cityIdEnabled)
                {
                    cursor = null;
                }
                else
                {
                    cursor = buildLookupCursor(number, selectionArgs);
                }
                break;
            case 2:
                cursor = buildVersionCursor();
                break;
            case 3:
                cursor = buildItemIdCursor();
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    	return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] selectionArgs)
    {
        // Updates are ignored and report zero rows.
        return 0;
    }

}// CityIdContentProvider
