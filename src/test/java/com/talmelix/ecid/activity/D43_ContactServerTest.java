package com.talmelix.ecid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.talmelix.StandIns;
import com.talmelix.ecid.IntentFactory;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.UpdateAction;

@RunWith(RobolectricTestRunner.class)
public class D43_ContactServerTest {

	@After
	public void tearDown() throws Exception {
		StandIns.reset();
	}

	/** Screen the progress screen goes to for a job result (success 9, failure 4, cancel 5). */
	private static int after(int result, boolean withCancel) {
		Intent intent = IntentFactory.createScreenIntent(RuntimeEnvironment.getApplication(), 43);
		PictureController.putDestination(intent, "successinput", UpdateAction.UPDATEERROR);
		PictureController.putDestination(intent, "failinput", UpdateAction.UPDATEAPPNETWORKERROR);
		if (withCancel) PictureController.putDestination(intent, "cancelinput", UpdateAction.UPDATEAPPSAVEERROR);
		D43_ContactServer d43 = Robolectric.buildActivity(D43_ContactServer.class, intent).setup().get();
		d43.onActivityResult(0, result, new Intent().putExtras(intent));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("screenid", 0);
	}

	@Test
	public void resultCodesMapToSuccessCancelOrFailure() {
		assertEquals(9, after(0, true));
		assertEquals(5, after(-17, true));
		assertEquals(4, after(-17, false));
		assertEquals(4, after(-13, true));
	}
}
