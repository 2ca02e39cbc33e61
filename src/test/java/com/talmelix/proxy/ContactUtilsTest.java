package com.talmelix.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.ecid.CallerIdEntry;

/** A cached caller-ID row written as a new contact through ContactUtils into the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactUtilsTest {

	/** The contacts provider, reduced to keeping the rows inserted into it. */
	public static class Contacts extends ContentProvider {
		public final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			ContentValues v = new ContentValues(values);
			v.put("uri", uri.toString());
			rows.add(v);
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void writesNamePartsAndNumber() {
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		CallerIdEntry jane = new CallerIdEntry();
		jane.phoneNumber = "2065550101";
		jane.name = "DOE,JANE";
		CallerIdEntry shop = new CallerIdEntry();
		shop.phoneNumber = "2125550187";
		shop.businessName = "Example Hardware Co";

		Uri raw = ContactUtils.insertContact(RuntimeEnvironment.getApplication(), jane, null, null);
		assertEquals(ContactsContract.RawContacts.CONTENT_URI.toString() + "/1", raw.toString());
		ContentValues name = contacts.rows.get(1);
		assertEquals(StructuredName.CONTENT_ITEM_TYPE, name.getAsString(ContactsContract.Data.MIMETYPE));
		assertEquals(1L, (long) name.getAsLong(StructuredName.RAW_CONTACT_ID));
		assertEquals("DOE", name.getAsString(StructuredName.FAMILY_NAME));
		assertEquals("JANE", name.getAsString(StructuredName.GIVEN_NAME));
		ContentValues phone = contacts.rows.get(2);
		assertEquals("2065550101", phone.getAsString(Phone.NUMBER));
		assertEquals(Phone.TYPE_MOBILE, (int) phone.getAsInteger(Phone.TYPE));
		assertNull(contacts.rows.get(0).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));

		ContactUtils.insertContact(RuntimeEnvironment.getApplication(), shop, "com.example.account", "me");
		assertEquals("com.example.account", contacts.rows.get(3).getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
		assertEquals("Example Hardware Co", contacts.rows.get(4).getAsString("data1"));
		assertEquals(Phone.TYPE_WORK, (int) contacts.rows.get(5).getAsInteger(Phone.TYPE));
		assertEquals(4L, (long) contacts.rows.get(5).getAsLong(Phone.RAW_CONTACT_ID));
	}
}
