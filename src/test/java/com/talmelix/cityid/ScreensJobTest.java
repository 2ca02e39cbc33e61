package com.talmelix.cityid;

import static com.talmelix.cityid.CityIdPlatform.app;
import static com.talmelix.cityid.CityIdPlatform.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.talmelix.cityid.activity.*;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

/** Each screen the state machine returns opens with its layout and texts; its buttons send their inputs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensJobTest {

	/** Inputs the screens sent, recorded on their way into the state machine. */
	private final List<Integer> sent = new ArrayList<>();

	@Before
	public void recordInputs() {
		CityIdPlatform.newProcess();
		CityIdApplication.handsetStatus = new HandsetState(app()) {
			@Override
			public int dispatchEvent(CityIdEvent e, CityIdResponse r) {
				sent.add(e.input);
				return super.dispatchEvent(e, r);
			}
		};
		CityIdApplication.handsetStatus.loadCurrentState();
	}

	/** Clicks the button on a fresh screen; returns the input it sent, else the screen it opened, else "finish". */
	private Object click(Class<? extends Activity> screen, int button) throws Exception {
		CityIdResponse r = new CityIdResponse(screen);
		r.days = 3;
		r.price = 199;
		r.remindMeLater = true;
		r.allowUnsubscribe = true;
		Activity a = open(screen, r);
		TextView text = a.findViewById(R.id.text); // the menu has buttons only
		assertTrue(screen.getSimpleName(), text == null ? screen == D20_Landing.class : text.length() > 0);
		sent.clear();
		if (button == 0) a.onBackPressed();
		else assertTrue(a.findViewById(button).performClick());
		if (!sent.isEmpty()) return sent.get(0);
		Intent next = shadowOf(app()).getNextStartedActivity();
		assertTrue(a.isFinishing());
		return next == null ? "finish" : Class.forName(next.getComponent().getClassName());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void buttonsSendTheirInputs() throws Exception {
		Object[][] table = {
				{ D02_DBReq_FreeTrial.class, R.id.btnNow, D35_DBDownload.class }, { D02_DBReq_FreeTrial.class, R.id.btnLater, 21 },
				{ D03_DBReq.class, R.id.btnNow, D35_DBDownload.class }, { D03_DBReq.class, R.id.btnLater, 21 },
				{ D04_DBErrorUpdate.class, R.id.btnRetryNow, D35_DBDownload.class }, { D04_DBErrorUpdate.class, R.id.btnLater, 21 },
				{ D06_SMSFreeTrial.class, R.id.btnOK, "finish" }, { D07_SMSSubscribe.class, R.id.btnOK, "finish" },
				{ D08_SMSDelayedUnsub.class, R.id.btnOK, "finish" }, { D09_SMSUnsubscribe.class, R.id.btnOK, "finish" },
				{ D14_TimeoutDisable.class, R.id.btnOK, "finish" }, { D41_SMSMarketing.class, R.id.btnOK, "finish" },
				{ D19_CityIDFreeTrialExpire.class, R.id.btnYes, 37 }, { D19_CityIDFreeTrialExpire.class, R.id.btnNo, 17 },
				{ D19_CityIDFreeTrialExpire.class, R.id.btnRemindMeLater, 18 }, { D19_CityIDFreeTrialExpire.class, 0, 18 },
				{ D20_Landing.class, R.id.btnReverseLookup, 23 }, { D20_Landing.class, R.id.btnSubscriptionStatus, 19 },
				{ D20_Landing.class, R.id.btnAbout, 39 }, { D21_SubStatusEndOfTerm.class, R.id.btnRenew, 37 },
				{ D21_SubStatusEndOfTerm.class, R.id.btnNo, 17 }, { D21_SubStatusEndOfTerm.class, 0, 40 },
				{ D24_SubStatusDelayedUnsub.class, R.id.btnRenew, 37 }, { D24_SubStatusDelayedUnsub.class, R.id.btnNo, D20_Landing.class },
				{ D25_SubStatusSubscribed.class, R.id.btnUnsubscribe, 38 }, { D26_Lic_Waiting.class, R.id.btnOK, D20_Landing.class },
				{ D26_Lic_Waiting.class, 0, 40 }, { D29_DBAskRedownload.class, R.id.btnDownload, D35_DBDownload.class },
				{ D29_DBAskRedownload.class, R.id.btnCancel, D20_Landing.class }, { D30_PurchaseOptions.class, R.id.btnOption1, 13 },
				{ D30_PurchaseOptions.class, R.id.btnCancel, 20 }, { D31_PurchaseConfirm.class, R.id.btnConfirm, 13 },
				{ D31_PurchaseConfirm.class, R.id.btnCancel, 20 }, { D32_PurchaseThankYou.class, R.id.btnOK, 22 },
				{ D33_UnsubscribeConfirm.class, R.id.btnImmediately, 15 }, { D33_UnsubscribeConfirm.class, R.id.btnEndOfPeriod, 16 },
				{ D33_UnsubscribeConfirm.class, R.id.btnCancel, D20_Landing.class }, { D37_About.class, R.id.btnOK, D20_Landing.class },
				{ D44_WorldPhoneError.class, R.id.btnOK, 22 }, { D44_WorldPhoneError.class, 0, 40 },
				{ D46_SystemShutdown.class, R.id.btnOK, "finish" }, { D58_ConfirmStopTrial.class, R.id.btnConfirm, 15 },
				{ D58_ConfirmStopTrial.class, R.id.btnCancel, D20_Landing.class }, { D59_TrialStopped.class, R.id.btnOK, 22 },
				{ D60_SubWithFtStop.class, R.id.btnSubscribe, 37 }, { D60_SubWithFtStop.class, R.id.btnStopTrial, D58_ConfirmStopTrial.class },
				{ D60_SubWithFtStop.class, R.id.btnContinueTrial, D20_Landing.class },
				{ D65_DBUpdateAvailable.class, R.id.btnDownload, D35_DBDownload.class }, { D65_DBUpdateAvailable.class, R.id.btnCancel, D20_Landing.class },
				{ D66_DBErrorCheckUpdate.class, R.id.btnTryagain, D36_DBCheckUpdates.class },
				{ D67_DBConfirmCheckUpdates.class, R.id.btnConfirm, D36_DBCheckUpdates.class },
				{ D67_DBConfirmCheckUpdates.class, R.id.btnCancel, D20_Landing.class } };
		for (Object[] row : table)
			assertEquals(((Class<?>) row[0]).getSimpleName() + " " + row[1], row[2],
					click((Class<? extends Activity>) row[0], (Integer) row[1]));
	}

	@Test
	public void landingHidesUpdatesWhileUnsubscribedAndSendsOneInputForATwiceTappedButton() throws Exception {
		CityIdApplication.getHandsetStatus().sendEvent(26, 1); // first run: state 1
		Activity landing = open(D20_Landing.class, new CityIdResponse());
		assertFalse(landing.findViewById(R.id.btnUpdates).isShown());
		sent.clear();
		landing.findViewById(R.id.btnAbout).performClick();
		landing.findViewById(R.id.btnAbout).performClick();
		assertEquals("[39]", sent.toString());
		Activity about = open(shadowOf(app()).getNextStartedActivity());
		assertTrue(((TextView) about.findViewById(R.id.text)).getText().toString().contains("01.02"));
	}
}
