/*
 * Resolves the contact URI passed in the launching intent to one of its raw contacts and returns
 * that raw contact's URI as the result data. onCreate first reads the contact's _ID, then queries
 * raw contacts with that CONTACT_ID. More than one row shows a pick list, exactly one row is
 * returned at once, and no rows ends the activity without result data. Tapping a list row returns
 * that row's id through returnRawContact.
 */
package com.talmelix.ecid.activity;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.talmelix.ecid.Constants;
import com.talmelix.ecid.R;

public class PickRawContact extends ListActivity implements Constants {

    /**
     * Builds the raw contact URI by appending id to RawContacts.CONTENT_URI and attaches it as the
     * result data; callers finish the activity afterwards.
     */
    protected void returnRawContact(long id) {
        Intent intent = new Intent();
        Uri uri =
                ContentUris
                        .withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
        intent.setData(uri);
        setResult(RESULT_CANCELED, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_list_view);

        setTitle(R.string.pick_contact);
        Intent intent = getIntent();
        Uri data = intent.getData();

        // Query for the Contact ID
        Cursor cursor =
                getContentResolver().query(data, new String[] {
                    Contacts._ID
                }, null, null, null);
        // Stays 0 when the first query gives no cursor or no row, so the raw contact query then
        // filters on CONTACT_ID 0.
        long contactId = 0L;
        if (null != cursor && cursor.moveToFirst()) {
            contactId = cursor.getLong(0);
        }
        // The contact cursor is closed in every case, because only its id is kept.
        if (cursor != null) {
            cursor.close();
        }

        // Query for the raw contact info
        Cursor rawCursor =
                getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] {
                                RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.DISPLAY_NAME_PRIMARY
                        },
                        RawContacts.CONTACT_ID + "=" + contactId, null, null);
        if (rawCursor != null) {
            int count = rawCursor.getCount();
            if (count > 1) {
                // Only the multi-row branch keeps the cursor open. It is handed to the activity to
                // manage because the adapter reads from it while the list is shown; the other
                // branches close it themselves.
                startManagingCursor(rawCursor);

                // Display the raw contact info (cursor is managed for proper lifecycle)
                ListAdapter adapter =
                        new SimpleCursorAdapter(this, R.layout.pick_list_item, rawCursor,
                                new String[] {
                                        RawContacts.DISPLAY_NAME_PRIMARY, RawContacts.ACCOUNT_NAME
                                },
                                new int[] {
                                        R.id.text1, R.id.text2
                                });
                setListAdapter(adapter);
            }
            else if (count == 1 && rawCursor.moveToFirst()) {
                // If only one raw contact is found, return it directly
                long rawContactId = rawCursor.getLong(0);

                returnRawContact(rawContactId);
                rawCursor.close();
                finish();
            }
            else {
                setResult(RESULT_OK);
                rawCursor.close();
                finish(); // error happened
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // For a SimpleCursorAdapter the row id is the cursor's _ID column, which here is
        // RawContacts._ID, so id is the chosen raw contact's id.
        returnRawContact(id);
        finish();
    }

}
