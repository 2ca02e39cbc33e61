package com.talmelix.ecid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;
import com.talmelix.ecid.activity.Screens;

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

		AtomicReference<Intent> reply = new AtomicReference<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply.set(intent);
			}
		}, new IntentFilter("dbg.reply"));
		PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent("dbg.reply"), 0);
		run(new Intent("getintproperty").putExtra("name", "Ops.PingTimeout").putExtra("pendingintent", pi),
				() -> reply.get() != null);
		assertEquals(7, reply.get().getIntExtra("value", 0));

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
		run(new Intent("removecacheentry").putExtra("rownumber", 1), () -> cache.getRow(1) == null);
		run(new Intent("clearecidcache"), () -> cache.getRow(0) == null);
		assertNull(cache.getRow(1));
	}
}
