package com.talmelix.cityid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support for the CityID job tests: plays the platform's part under Robolectric. It runs the CityID
 * services the app has started (their IntentService work on the test thread, in order) and opens the screen
 * the app started last, with the window focus a screen in front has.
 */
final class CityIdPlatform {

	private CityIdPlatform() {
	}

	/**
	 * A new process for each test: Robolectric builds a new App for each, but the CityID statics (the cached
	 * HandsetState, the focus count, the removal screen's handler, the receiver's retry flag) live as long as the class loader.
	 */
	static void newProcess() {
		CityIdApplication.handsetStatus = null;
		CityIdApplication.activityCount = 0;
		CityIdApplication.currentActivity = null;
		com.talmelix.cityid.activity.CityIdActivity.current = null;
		com.talmelix.cityid.activity.D61_RemovingCityID.handler = null;
		CityIdBroadcastReceiver.retryAllDone = false;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the CityID services started so far, and those they start; returns how many ran. */
	static int runServices() {
		int ran = 0;
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			String name = i.getComponent().getClassName();
			if (name.equals(LicenseRequestService.class.getName()))
				Robolectric.buildIntentService(LicenseRequestService.class, i).create().get().onHandleIntent(i);
			else if (name.equals(AdminMessageService.class.getName()))
				Robolectric.buildIntentService(AdminMessageService.class, i).create().get().onHandleIntent(i);
			else if (name.equals(NotifyService.class.getName()))
				Robolectric.buildIntentService(NotifyService.class, i).create().get().onHandleIntent(i);
			else
				continue; // the caller-ID part's services are not these jobs
			ran++;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return ran;
	}

	/** Opens the last screen the app started (null if none), resumed and focused. */
	static Activity openStarted() throws ClassNotFoundException {
		Intent last = null;
		for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null;) last = i;
		return last == null ? null : open(last);
	}

	/** Runs the main looper until the screen has finished (bounded: 10 s), for work done on other threads. */
	static boolean awaitFinish(Activity screen) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (screen.isFinishing()) return true;
		}
		return false;
	}

	static Activity open(Intent intent) throws ClassNotFoundException {
		Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		a.onWindowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	static Activity open(Class<? extends Activity> screen, CityIdResponse response) throws ClassNotFoundException {
		return open(new Intent(app(), screen).putExtra("1", response));
	}
}
