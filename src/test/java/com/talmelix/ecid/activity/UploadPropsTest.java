package com.talmelix.ecid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.talmelix.StandIns;
import com.talmelix.ecid.App;
import com.talmelix.ecid.DbgService;
import com.talmelix.ecid.PropertySet;

import stubs.CasServer;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public class UploadPropsTest {
	private StubServers servers;

	@After
	public void tearDown() throws Exception {
		StandIns.stop(servers);
	}

	@Test
	public void debugIconUploadsThePropertySet() throws Exception {
		Screens.reset();
		servers = StandIns.start();
		App app = (App) org.robolectric.RuntimeEnvironment.getApplication();
		Screens.registered();
		app.startService(new Intent("toggleuploadicon").setClass(app, DbgService.class));
		assertTrue(Screens.await(() -> PropertySet.getInstance().getBoolean("State.Prefs.ShowUploadIcon")));
		app.updateUploadVisibility();
		ComponentName upload = new ComponentName(app, UploadProps.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(upload));

		Screens.open(new Intent(Intent.ACTION_MAIN).setComponent(upload));
		assertTrue(Screens.jobs().contains("UploadPropertiesJob"));
		CasServer.Account account = servers.cas.account(PropertySet.getInstance().getString("State.CasAccountID"));
		assertTrue(Screens.await(() -> account.uploadedProperties != null));
		assertTrue(account.uploadedProperties, account.uploadedProperties.contains("ShowUploadIcon"));
	}
}
