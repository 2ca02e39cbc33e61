package com.talmelix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.activity.PendingResultShadow;
import com.talmelix.ecid.activity.Screens;

import stubs.StubServers;

/**
 * The app's start: the stand-in servers, App (created by Robolectric from the manifest) and the launcher activity
 * (system property start = launcher class, default the caller-ID one). Prints the screen it lands on, then,
 * once the stand-in has registered the handset (CityID: once its licence stand-in has answered, with the screen
 * then in front), the screen a second launch lands on.
 * Run: mvn -B -q --no-transfer-progress test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingResultShadow.class)
public class Start {

	@Test
	public void start() throws Exception {
		String launcher = System.getProperty("start", "com.talmelix.ecid.activity.UserLaunch");
		try (StubServers servers = StandIns.start()) {
			Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), launcher);
			System.out.println("== start: " + launcher + "\n" + Screens.describe(Screens.open(intent)));
			if (launcher.startsWith("com.talmelix.cityid.")) {
				// CityID: the screen in front has the window focus (CityIdActivity counts it), then wait for the
				// licence stand-in's answer (the state leaves 1, "FreeTmpHand")
				Activity first = Screens.top();
				if (first != null) first.onWindowFocusChanged(true);
				boolean answered = Screens.await(() -> !servers.cityIdLicense.requests.isEmpty()
						&& CityIdApplication.getHandsetStatus().state != 1);
				if (answered) Screens.await(() -> Screens.top() != first); // a screen the answer opens
				Activity top = Screens.top();
				System.out.println("== licence answered: " + answered + ", state "
						+ HandsetState.stateName(CityIdApplication.getHandsetStatus().state) + "\n"
						+ (top == null ? "(no screen)" : Screens.describe(top)));
			} else {
				boolean registered = Screens.await(
						() -> !TextUtils.isEmpty(PropertySet.getInstance().getString("Private.st.ha")));
				System.out.println("== registered: " + registered);
			}
			Activity after = Screens.open(intent);
			System.out.println("== start after the server's answer\n" + (after == null ? "(no screen)" : Screens.describe(after)));
		}
	}
}
