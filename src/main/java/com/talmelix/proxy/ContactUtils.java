/*
 * Builds and applies Contacts provider batches that create a raw contact from a CallerIdEntry,
 * with rows for the name, organization, postal region and phone number. The contact can optionally
 * be joined to an existing contact found through a lookup URI. Other helpers look up contacts by
 * phone number (lookup key, display name, presence), read a contact's account type and name, and
 * match account types by suffix. buildContactOperations puts the raw-contact insert first, so
 * every data row back-references index 0 and callers take the new raw contact's URI from result 0.
 * After an upsert, each result row is dumped to the debug log.
 */
package com.talmelix.proxy;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.CallerIdEntry;

import java.util.ArrayList;

public class ContactUtils implements Constants {

	private static final String TAG = ContactUtils.class.getSimpleName();

	/**
	 * These are matched as suffixes by isSupportedAccount, so ".eas" accepts any account type that
	 * ends in ".eas".
	 */
	static String[] supportedAccountTypes = { "com.google", ".eas",
			"com.android.exchange", "vnd.tmobileus.contact.phone" };

	/**
	 * A non-null entry with a company gets the work type; a null entry or one without a company
	 * gets mobile.
	 */
	public static int getPhoneType(CallerIdEntry callerIdEntry) {
		return callerIdEntry != null && callerIdEntry.hasCompany()
				? ContactsContract.CommonDataKinds.Phone.TYPE_WORK
				: ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
	}


	public static Intent createPickContactIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		return intent;
	}

	/**
	 * Reads the first _ID from phoneLookupUri. If a row exists, the new raw contact is inserted
	 * with an aggregation exception that keeps it together with that id. If the cursor is null or
	 * has no rows, it falls back to insertContact with a null account type and name. Returns the
	 * new raw contact's URI, or null on RemoteException or OperationApplicationException.
	 */
	public static Uri upsertContact(Context context, Uri phoneLookupUri,
			String accountType, String accountName, CallerIdEntry entry) {
		try {
			Cursor pickCursor = context.getContentResolver().query(
					phoneLookupUri, new String[] { BaseColumns._ID }, null,
					null, null);
			if (pickCursor != null) {
				// A cursor with no rows reports after-last before any move, so an empty match
				// skips straight to the plain insert.
				if (!pickCursor.isAfterLast()) {
					// Stays 0 when moveToFirst fails; then no aggregation exception is added and
					// the raw contact is inserted on its own.
					long contactId = 0L;
					if (pickCursor.moveToFirst()) {
						contactId = pickCursor.getLong(0);
					}
					pickCursor.close();
					ArrayList<ContentProviderOperation> operationsList = buildContactOperations(
							entry, accountType, accountName);
					if (contactId != 0L) {
						/*
						 * Use an "aggregation exception" to associate the new
						 * row with the contact specified in the lookup URI. The
						 * aggregation exception tells the provider to put the
						 * new raw contact in the existing contact, regardless
						 * of whether the name or account type match.
						 */
						// Insert an AggregationException
						operationsList
								.add(
										ContentProviderOperation
												.newUpdate(
														ContactsContract.AggregationExceptions.CONTENT_URI)
												.withValue(
														ContactsContract.AggregationExceptions.TYPE,
														ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
												.withValue(
														ContactsContract.AggregationExceptions.RAW_CONTACT_ID1,
														contactId)
												.withValueBackReference(
														ContactsContract.AggregationExceptions.RAW_CONTACT_ID2,
														0).build());
					}
					ContentProviderResult[] operationResults = context
							.getContentResolver().applyBatch(
									ContactsContract.AUTHORITY, operationsList);
					// Debug only: re-queries and logs every row each operation produced.
					for (ContentProviderResult result : operationResults) {
						logContactRows(context, result.uri);
					}
					// Index 0 is the raw contact insert, because buildContactOperations always
					// adds it first.
					return operationResults[0].uri;
				}
				pickCursor.close();
			}
			return insertContact(context, entry, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Applies the full operation batch in one applyBatch call and returns the raw contact URI from
	 * result 0. Returns null if the batch throws RemoteException, OperationApplicationException or
	 * SQLiteException.
	 */
	public static Uri insertContact(Context context, CallerIdEntry entry,
			String accountType, String accountName) {
		try {
			ArrayList<ContentProviderOperation> operationsList = buildContactOperations(
					entry, accountType, accountName);
			ContentProviderResult[] operationResults = context
					.getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, operationsList);
			return operationResults[0].uri;
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Queries the PhoneLookup filter URI with the URI-encoded number and returns the lookup key
	 * from the first matching row. Returns null when the cursor is null or has no rows.
	 */
	public static String getContactLookupKey(Context context, String phoneNumber) {

		String contactLookupKey = null;
		Uri contactsQuery = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
						.encode(phoneNumber));
		Cursor contactsCursor = context.getContentResolver().query(
				contactsQuery,
				new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null,
				null, null);
		if (contactsCursor != null) {
			if (contactsCursor.moveToFirst()) {
				contactLookupKey = contactsCursor.getString(0);
			}
			contactsCursor.close();
		}
		return contactLookupKey;
	}

	/**
	 * Splits on single spaces. With seven or more pieces, the first seven are joined by spaces and
	 * the rest by underscores; for example "a b c d e f g h" becomes "a b c d e f g_h". Null,
	 * empty or shorter input comes back unchanged. Consecutive spaces yield empty pieces, and
	 * these count toward the seven.
	 */
	static String joinWords(String input) {
		if (!TextUtils.isEmpty(input)) {
			String[] words = input.split(" ");
			if (words.length >= 7) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < words.length; ++i) {
					if (i != 0) {
						sb.append(i < 7 ? ' ' : '_');
					}
					sb.append(words[i]);
				}
				input = sb.toString();
			}
		}
		return input;
	}

	/**
	 * entry must be non-null, since businessName is read first. The name source is chosen in
	 * order: a person name gives the first and last name; otherwise a company gives no name
	 * fields; otherwise a comma in the name gives nameParts()[0] as the given name and [1] as the
	 * family name; otherwise the whole name is used as the display name. The company is always
	 * taken from businessName, whichever branch runs.
	 */
	static ArrayList<ContentProviderOperation> buildContactOperations(
			CallerIdEntry entry, String accountType, String accountName) {
		String firstName = null;
		String lastName = null;
		String name = null;
		String company = entry.businessName;
		if (entry.hasPersonName()) {
			firstName = entry.firstName;
			lastName = entry.lastName;
		} else if (entry.hasCompany()) {
			// NoOp
		} else if (entry.commaIndex() != -1) {
			String[] lastFirstName = entry.nameParts();
			firstName = lastFirstName[0];
			lastName = lastFirstName[1];
		} else {
			name = entry.name;
		}
		name = joinWords(name);
		firstName = joinWords(firstName);
		lastName = joinWords(lastName);
		company = joinWords(company);

		ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
		// This is 0 because the list is still empty, so each data row below points at the raw
		// contact created by the first operation.
		int backRefInd = operationsList.size();
		operationsList.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI).withValue(
						RawContacts.ACCOUNT_TYPE, accountType).withValue(
						RawContacts.ACCOUNT_NAME, accountName).build());
		// The name row is written only when at least one name part is non-empty after joinWords.
		if (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName)
				|| !TextUtils.isEmpty(name)) {
			ContentProviderOperation.Builder names = ContentProviderOperation
					.newInsert(Data.CONTENT_URI).withValueBackReference(
							StructuredName.RAW_CONTACT_ID, backRefInd)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			// Filtered caller names keep their given and family names but never get a display
			// name.
			if (!TextUtils.isEmpty(name) && !entry.cnamFiltered) {
				names.withValue(StructuredName.DISPLAY_NAME, name);
			}
			if (!TextUtils.isEmpty(firstName)) {
				names.withValue(StructuredName.GIVEN_NAME, firstName);
			}
			if (!TextUtils.isEmpty(lastName)) {
				names.withValue(StructuredName.FAMILY_NAME, lastName);
			} else {
				// Filtered caller names get a placeholder family name
				if (entry.cnamFiltered) {
					names.withValue(StructuredName.FAMILY_NAME, "?");
				}
			}
			operationsList.add(names.build());
		}
		if (!TextUtils.isEmpty(company)) {
			ContentProviderOperation.Builder organization = ContentProviderOperation
					.newInsert(Data.CONTENT_URI).withValueBackReference(
							Organization.RAW_CONTACT_ID, backRefInd)
					.withValue(Data.MIMETYPE,
							Organization.CONTENT_ITEM_TYPE).withValue(
							Organization.COMPANY, company);
			operationsList.add(organization.build());
		}

		boolean hasCityName = !TextUtils.isEmpty(entry.cityName);
		boolean hasStateName = !TextUtils.isEmpty(entry.stateName);
		boolean hasStateAbbr = !TextUtils.isEmpty(entry.stateAbbr);
		boolean hasCountryName = !TextUtils.isEmpty(entry.countryName);
		// The city goes with the state abbreviation, or else the full state name. Without a city,
		// only the full state name is used as the region. So an entry that has only stateAbbr
		// still gets a postal row, but with no city, region or country value.
		if (hasCityName || hasStateName || hasStateAbbr || hasCountryName) {
			ContentProviderOperation.Builder address = ContentProviderOperation
					.newInsert(Data.CONTENT_URI).withValueBackReference(
							StructuredPostal.RAW_CONTACT_ID, backRefInd)
					.withValue(Data.MIMETYPE,
							StructuredPostal.CONTENT_ITEM_TYPE);
			if (hasCityName) {
				address
						.withValue(StructuredPostal.CITY,
								entry.cityName);
				if (hasStateAbbr) {// Use abbreviation if it is there
					address.withValue(StructuredPostal.REGION, entry.stateAbbr);
				} else if (hasStateName) {
					address.withValue(StructuredPostal.REGION,
							entry.stateName);
				}
			} else if (hasStateName) {
				address.withValue(StructuredPostal.REGION, entry.stateName);
			}
			if (hasCountryName) {//Use full name for country
				address.withValue(StructuredPostal.COUNTRY,
						entry.countryName);
			}
			operationsList.add(address.build());
		}
		// The phone row is always added, even when there are no name, company or address rows.
		operationsList.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, backRefInd)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(
						Phone.NUMBER, entry.phoneNumber).withValue(
						Phone.TYPE,
						getPhoneType(entry)).build());
		return operationsList;
	}

	// For debug
	static void dumpCursor(Cursor cursor, String tag) {
		Log.d(TAG, "==============" + tag + "================");
		if (cursor != null) {
			int columnCount = cursor.getColumnCount();
			int row = 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Log.d(TAG, "-------------- Row " + row + " --------------");
				for (int i = 0; i < columnCount; ++i) {
					Log.d(TAG, String.format("%d: %s: %s", i,
							cursor.getColumnName(i), cursor.getString(i)));
				}
				cursor.moveToNext();
				++row;
			}
			cursor.close();
		}
	}

	/**
	 * Returns a two-element array holding the account type and account name from the first row of
	 * lookupUri. An entry stays null when the cursor is null or has no row.
	 */
	public static String[] getAccountTypeAndName(Context context, Uri lookupUri) {
		String[] result = { null, null };
		Cursor contactAccountCursor = context.getContentResolver().query(
				lookupUri,
				new String[] { RawContacts.ACCOUNT_TYPE,
						RawContacts.ACCOUNT_NAME }, null, null, null);
		if (contactAccountCursor != null) {
			// An empty cursor leaves both entries null.
			if (!contactAccountCursor.isAfterLast()) {
				contactAccountCursor.moveToFirst();
				if (!contactAccountCursor.isAfterLast()) {
					result[0] = contactAccountCursor.getString(0);
					result[1] = contactAccountCursor.getString(1);
				}
			}
			contactAccountCursor.close();
		}
		return result;
	}

	/**
	 * Does nothing for a null uri, which can happen when a result carries no URI; otherwise it
	 * dumps all of that URI's columns.
	 */
	static void logContactRows(Context context, Uri uri) {
		if (uri != null) {
			Cursor cursor = context.getContentResolver().query(uri, null, null,
					null, null);
			dumpCursor(cursor, uri.toString());
		}
	}

	/**
	 * Formats the number in NANP style in place and looks it up through the PhoneLookup filter
	 * URI. Returns true only if the query yields at least one row.
	 */
	public static boolean isNumberInContacts(Context context, String number) {

		final String[] COLS_TO_RETURN = new String[] { PhoneLookup.NUMBER };
		final ContentResolver resolver = context.getContentResolver();
		SpannableStringBuilder formattedNumber = new SpannableStringBuilder(
				number);

		PhoneNumberUtils.formatNanpNumber(formattedNumber);

		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(formattedNumber.toString()));
		Cursor cursor = null;
		try {
			// The selection also asks for rows whose NUMBER equals the formatted text exactly.
			String selection = PhoneLookup.NUMBER + "=?";

			cursor = resolver.query(uri, COLS_TO_RETURN, selection,
					new String[] { formattedNumber.toString() }, null);
		} catch (Exception e) {

		}
		// Any exception from the query leaves cursor null, so failures report false.
		if (null != cursor) {
			boolean returnValue = cursor.getCount() > 0;
			cursor.close();
			return returnValue;
		}
		return false;
	}

	public static boolean isSupportedAccount(String accountType) {
		// A null account type counts as not supported.
		if (null == accountType) {
			return false;
		}
		// Suffix match: "com.android.exchange" passes through its own entry, and so does any type
		// ending with "com.google".
		for (String typeSuffix : supportedAccountTypes) {
			if (accountType.endsWith(typeSuffix)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resolves the number to a lookup key, then reads DISPLAY_NAME through the contact lookup URI.
	 * Returns null for an empty number, when no contact matches, or when the second query gives no
	 * row.
	 */
	public static String getContactDisplayName(Context context, String phoneNumber) {
		String ret = null;
		if ((!TextUtils.isEmpty(phoneNumber))
				) {
			// The lookup key is null when no contact matches; then no name is looked up.
			String contactLookupKey = getContactLookupKey(context, phoneNumber);
			if (contactLookupKey == null) {
				return ret;
			}
			Uri contactsQuery = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI,
					contactLookupKey);
			Cursor contactsCursor = context.getContentResolver().query(
					contactsQuery,
					new String[] { ContactsContract.Contacts.DISPLAY_NAME }, null,
					null, null);
			if (null != contactsCursor) {
				if (contactsCursor.moveToFirst()) {
					ret = contactsCursor.getString(0);
				}
				contactsCursor.close();
			}
		}
		return ret;
	}

}
