package com.talmelix.ecid.activity;

import java.lang.reflect.Method;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Test support: Robolectric's Activity.createPendingResult returns null, so D34, D35, D43 and D101 would never
 * hear from their job. This shadow plays the platform's part: the PendingIntent it returns, when sent with a
 * code and extras, calls the activity's onActivityResult(requestCode, code, data + extras), as the platform does.
 * Use with @Config(shadows = PendingResultShadow.class).
 */
@Implements(Activity.class)
public class PendingResultShadow extends ShadowActivity {
	private static int next;

	@Implementation
	protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
		final Activity activity = realActivity;
		String action = "pendingresult." + (++next);
		activity.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				context.unregisterReceiver(this);
				try {
					Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					m.setAccessible(true);
					m.invoke(activity, requestCode, getResultCode(), intent);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}, new IntentFilter(action));
		Intent saved = new Intent(data).setAction(action).setComponent(null);
		return PendingIntent.getBroadcast(activity, requestCode, saved, flags);
	}
}
