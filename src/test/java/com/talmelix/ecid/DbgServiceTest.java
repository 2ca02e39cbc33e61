package com.talmelix.ecid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import com.talmelix.StandIns;
import com.talmelix.ecid.activity.Screens;
import com.talmelix.ecid.rps.RequestProcessor;
import com.talmelix.proxy.ContactUtilsTest;

@RunWith(RobolectricTestRunner.class)
public class DbgServiceTest {
	private Application app;
	private PropertySet props;

	@Before
	public void setUp() {
		Screens.reset();
		app = RuntimeEnvironment.getApplication();
		props = PropertySet.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	/** Starts DbgService with the action and extras, as the debug shell does, and waits until done holds. */
	private void run(Intent intent, java.util.function.BooleanSupplier done) throws Exception {
		app.startService(intent.setClass(app, DbgService.class));
		assertTrue(intent.getAction(), Screens.await(done));
	}

	/** As run, with a reply PendingIntent in the "pendingintent" extra; returns the reply the action sends. */
	private Intent ask(Intent intent) throws Exception {
		AtomicReference<Intent> reply = new AtomicReference<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply.set(intent);
			}
		}, new IntentFilter("dbg.reply"));
		run(intent.putExtra("pendingintent", PendingIntent.getBroadcast(app, 0, new Intent("dbg.reply"), 0)),
				() -> reply.get() != null);
		return reply.get();
	}

	private long logged(String text) {
		return ShadowLog.getLogsForTag("DbgService").stream().filter(l -> l.msg.contains(text)).count();
	}

	@Test
	public void propertyActionsChangeAndReportTheStoredValues() throws Exception {
		run(new Intent("toggleuploadicon"), () -> props.getBoolean("State.Prefs.ShowUploadIcon"));
		run(new Intent("togglescreenreview"), () -> props.getBoolean("State.Prefs.ShowScreenReviewIcon"));
		run(new Intent("togglecachevisibilityoverride"), () -> props.getBoolean("State.Prefs.CacheVisibilityOverride"));
		run(new Intent("toggleitemid"), () -> props.getBoolean("State.InvalidItemID"));
		run(new Intent("setenvironment").putExtra("name", "qa").putExtra("defname", "cas2").putExtra("wsname", "ws2")
				.putExtra("port", 8443), () -> "qa".equals(props.getString("Ops.Host.Env")));
		assertEquals("cas2", props.getString("Ops.Host.DefName"));
		assertEquals(8443, props.getIntOr("Ops.Host.DefPort", 0));
		run(new Intent("setintproperty").putExtra("name", "Ops.PingTimeout").putExtra("value", 7),
				() -> props.getIntOr("Ops.PingTimeout", 0) == 7);
		assertEquals(7, ask(new Intent("getintproperty").putExtra("name", "Ops.PingTimeout")).getIntExtra("value", 0));
		assertEquals("ws2", ask(new Intent("getstringproperty").putExtra("name", "Ops.Host.WsName")).getStringExtra("value"));
		assertFalse(ask(new Intent("gettextsmsreceiverstate")).getBooleanExtra("enabled", true));
		run(new Intent("toggletextsmsreceiver"), () -> props.getBoolean("State.EnableTextSMSReceiver"));
		assertTrue(ask(new Intent("gettextsmsreceiverstate")).getBooleanExtra("enabled", false));
		run(new Intent("logpropset"), () -> logged("<PropString name=\"WsName\">ws2</PropString>") == 1);

		// 20 threads count a licence length up 100 times each under the lock, then it is set to 15
		run(new Intent("testconcurrency"), () -> logged("result is ok") == 20 && logged("reset to 15") == 1);
		assertEquals(15, props.getIntOr("Ecid.LicDefs[1].LicLengthDays", 0));

		run(new Intent("clearpropset"), () -> PropertySet.getInstance().getString("Ops.Host.Env") == null);
		assertEquals("cas", PropertySet.getInstance().getString("Ops.Host.DefName"));
	}

	@Test
	public void cacheActionsLoadEditAndClearTheNameCache() throws Exception {
		EcidCache cache = EcidCache.getInstance(app);
		run(new Intent("setcachefromxml"), () -> cache.getRow(1) != null);
		assertEquals("2065550100", cache.getRow(0).phoneNumber);
		assertEquals("Example Bakery", cache.getRow(1).businessName);
		run(new Intent("editcacheentry").putExtra("rownumber", 0).putExtra("phonenumber", "2065550100")
				.putExtra("name", "EXAMPLE ALICIA"), () -> "EXAMPLE ALICIA".equals(cache.getRow(0).name));
		Intent extras = ask(new Intent("getcacheentryextras").putExtra("rownumber", 0));
		assertFalse(extras.getBooleanExtra("shouldrefresh", true) || extras.getBooleanExtra("addtocontacts", true));

		// the end of a (debug) call: EndOfCallService takes the pending number; without NameId it does no more
		run(new Intent("endofcall"), () -> !App.hasPendingMessages() && Screens.started.stream()
				.anyMatch(i -> i.getComponent().getClassName().endsWith("EndOfCallService")));
		run(new Intent("removecacheentry").putExtra("rownumber", 1), () -> cache.getRow(1) == null);
		run(new Intent("clearecidcache"), () -> cache.getRow(0) == null);
		assertNull(cache.getRow(1));
	}

	@Test
	public void licenceAndServerQueriesAnswerThroughTheReply() throws Exception {
		// the stand-ins grant nothing: no feature, no licence
		assertArrayEquals(new String[0], ask(new Intent("getactivefeatures")).getStringArrayExtra("features"));
		assertArrayEquals(new String[0], ask(new Intent("getactivelicenses")).getStringArrayExtra("licenses"));
		assertTrue(ask(new Intent("getitemid")).getStringExtra("itemid").matches("ECID;AND;.*;27364;67566"));
		assertEquals("cas-domain.example", ask(new Intent("getcasdomain")).getStringExtra("casdomain"));

		assertEquals("None", ask(new Intent("getcasauthstatus")).getStringExtra("casauthstatus"));
		run(new Intent("processcasresponse").putExtra("response", "<EcidServerResponse><RegistrationResponse"
				+ " casAccountId=\"A7\" result=\"SUCCESS\" nextCallbackDate=\"NEVER\"><SecurityTokenList>"
				+ "<SecurityToken name=\"HSAUTH\" value=\"h1\"/></SecurityTokenList></RegistrationResponse>"
				+ "</EcidServerResponse>"), () -> "A7".equals(props.getString("State.CasAccountID")));
		assertEquals("Complete", ask(new Intent("getcasauthstatus")).getStringExtra("casauthstatus"));

		java.lang.reflect.Field failovers = RequestProcessor.class.getDeclaredField("failoverCount");
		failovers.setAccessible(true);
		failovers.setInt(RequestProcessor.getInstance(), 1); // as after one failed host
		assertEquals(1, ask(new Intent("getrpsfailoverindex")).getIntExtra("failoverindex", -1));
		run(new Intent("resetrpsfailover"), () -> RequestProcessor.getInstance().getFailoverCount() == 0);
		props.setInt("Ops.DropRequestFailoverIndex", 1);
		assertEquals(1, ask(new Intent("getrpsdropfailoverindex")).getIntExtra("value", -1));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		run(new Intent("testtrialexpired"), () -> Shadows.shadowOf(nm).getNotification(2) != null);
	}

	/** The contacts provider, reduced to listing and deleting the raw contacts inserted into it (thread-safe). */
	public static class Contacts extends ContactUtilsTest.Contacts {
		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			return super.insert(uri, values);
		}

		synchronized boolean has(String column, String value) {
			return rows.stream().anyMatch(v -> value.equals(v.getAsString(column)));
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts.LOOKUP_KEY });
			for (int i = 0; i < rows.size(); i++)
				if (rows.get(i).getAsString("uri").equals(ContactsContract.RawContacts.CONTENT_URI.toString()))
					c.addRow(new Object[] { i + 1 });
			return c;
		}

		@Override
		public synchronized int delete(Uri uri, String s, String[] a) {
			rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).put("uri", "deleted");
			return 1;
		}
	}

	@Test
	public void contactsActionsWriteAndRemoveTheTestContacts() throws Exception {
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		java.util.function.IntSupplier count = () -> contacts.query(null, null, null, null, null).getCount();
		run(new Intent("setcontactsfromxml"), () -> count.getAsInt() == 2 && contacts.has("data1", "Example Bakery"));
		run(new Intent("clearcontacts"), () -> count.getAsInt() == 0);
	}
}
