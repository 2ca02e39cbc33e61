package com.talmelix.ecid.rps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import com.talmelix.ecid.DelayedActionService;
import com.talmelix.ecid.ECIDRequestService;

/** Test support for the rps tests: starts ECIDRequestService as the platform does and waits for the job's notice. */
public final class JobRunner {
	static final String DONE = "com.talmelix.test.JOB_DONE";
	private final Application app;
	private int starts;

	public JobRunner(Application app) {
		this.app = app;
	}

	Intent job(String action) {
		return new Intent(app, ECIDRequestService.class).setAction(action);
	}

	/**
	 * Starts the request service with an intent and waits up to 10 s (idling the main looper, which the HIPRI route
	 * needs) until no worker is busy and, unless done is null, an intent with the done action was sent or started.
	 */
	Intent await(Intent request, String done) throws Exception {
		ServiceController<ECIDRequestService> c = Robolectric.buildService(ECIDRequestService.class, request).create()
				.startCommand(0, ++starts);
		try {
			Intent found = null;
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
				shadowOf(Looper.getMainLooper()).idle();
				for (Intent i : shadowOf(app).getBroadcastIntents()) if (i.getAction().equals(done)) found = i;
				for (Intent i; found == null && (i = shadowOf(app).getNextStartedService()) != null;)
					if (i.getAction() != null && i.getAction().equals(done)) found = i;
				if ((found != null || done == null) && c.get().getActiveCount() == 0) {
					shadowOf(app).clearBroadcastIntents();
					return found;
				}
			}
			fail("job not done within 10 s");
			return null;
		} finally {
			c.destroy();
		}
	}

	/** Runs one job intent with a notify PendingIntent (per job, or per container); returns the result it reports. */
	int run(Intent request, String notifyExtra) throws Exception {
		request.putExtra(notifyExtra, PendingIntent.getBroadcast(app, starts, new Intent(DONE), 0));
		return await(request, DONE).getIntExtra("jobResult", 99);
	}

	int run(Intent request) throws Exception {
		return run(request, "notifyintent");
	}

	/** The boot registration (DelayedActionService) through to its container notice. */
	public Intent register() throws Exception {
		DelayedActionService.sendBootRegistration(app);
		return await(shadowOf(app).getNextStartedService(), "bootRegisterComplete");
	}
}
