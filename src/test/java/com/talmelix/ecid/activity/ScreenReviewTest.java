package com.talmelix.ecid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import com.talmelix.StandIns;
import com.talmelix.ecid.App;
import com.talmelix.ecid.DbgService;
import com.talmelix.ecid.PropertySet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public class ScreenReviewTest {

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	@Test
	public void debugToggleShowsTheReviewWhichOpensEveryScreenItLists() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		Screens.reset();
		app.startService(new Intent("togglescreenreview").setClass(app, DbgService.class));
		assertTrue(Screens.await(() -> PropertySet.getInstance().getBoolean("State.Prefs.ShowScreenReviewIcon")));
		app.updateUploadVisibility();
		ComponentName review = new ComponentName(app, ScreenReview.class);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(review));

		ScreenReview list = Robolectric.buildActivity(ScreenReview.class, new Intent().setComponent(review)).setup().get();
		int count = list.getListView().getAdapter().getCount();
		assertTrue(count > 70);
		List<String> failures = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			ShadowLog.clear();
			list.getListView().performItemClick(null, i, 0);
			Intent screen = shadowOf(app).getNextStartedActivity();
			try {
				Activity a = Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName())
						.asSubclass(Activity.class), screen).setup().get();
				String missing = ShadowLog.getLogsForTag("Screen").toString();
				// D11 sets its own layout after Screen has applied the elements: only its hidden "Screen 11" tag is lost.
				if (missing.contains("Can't find") && !(a instanceof D11_AddContact)) failures.add(screen.getIntExtra("screenid", -1) + ": " + missing);
				a.finish();
			} catch (Exception | Error e) {
				failures.add(screen.getIntExtra("screenid", -1) + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}
}
