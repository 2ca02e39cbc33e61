package com.talmelix.ecid.activity;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test support for the start and the screen tests: plays the platform's part under Robolectric. It creates
 * the activities and services the app starts (one service instance per class, as the platform keeps it),
 * delivers D43/D34/D35's pending results, and describes a screen: id, texts, buttons, menu rows.
 */
public final class Screens {

	private static final Map<Class<?>, Service> services = new HashMap<>();
	/** Service intents run so far, in order. */
	public static final List<Intent> started = new ArrayList<>();
	/** Activity intents for other apps (installer, picker ...), in order. */
	public static final List<Intent> external = new ArrayList<>();
	/** Activities created so far, newest last. */
	public static final List<Activity> opened = new ArrayList<>();

	private Screens() {
	}

	/** Creates, starts and resumes the activity for the intent and runs what it starts; returns the top one. */
	public static Activity open(Intent intent) throws Exception {
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		opened.add(c.setup().get());
		return follow();
	}

	/**
	 * Runs the main looper, the services and activities started since, until nothing more is started;
	 * returns the newest activity not finishing (null if none).
	 */
	public static Activity follow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication sa = shadowOf(app);
		for (boolean more = true; more;) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			Intent s;
			while ((s = sa.getNextStartedService()) != null) {
				startService(s);
				more = true;
			}
			Intent a = sa.getNextStartedActivity();
			if (a != null && a.getComponent() == null) {
				external.add(a);
				more = true;
			} else if (a != null) {
				opened.add(Robolectric.buildActivity(Class.forName(a.getComponent().getClassName())
						.asSubclass(Activity.class), a).setup().get());
				more = true;
			}
		}
		return top();
	}

	/** Polls (up to 20 s) running the looper and what is started, until the condition holds. */
	public static boolean await(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			follow();
			Thread.sleep(50);
		}
		follow();
		return true;
	}

	public static Activity top() {
		for (int i = opened.size() - 1; i >= 0; i--)
			if (!opened.get(i).isFinishing()) return opened.get(i);
		return null;
	}

	private static void startService(Intent intent) throws Exception {
		Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service svc = services.get(cls);
		if (svc == null) {
			svc = Robolectric.buildService(cls, intent).create().get();
			services.put(cls, svc);
		}
		started.add(intent);
		svc.onStartCommand(intent, 0, 1);
	}

	/** Screen id, texts, buttons and menu rows of the activity, one per line. */
	public static String describe(Activity a) {
		StringBuilder b = new StringBuilder(a.getClass().getSimpleName());
		b.append(" screen ").append(a.getIntent().getIntExtra("screenid", -1)).append('\n');
		describe(a.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void describe(View v, StringBuilder b) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof ListView) {
			ListAdapter ad = ((ListView) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++) {
				StringBuilder row = new StringBuilder();
				describe(ad.getView(i, null, (ViewGroup) v), row);
				b.append("  row").append(ad.isEnabled(i) ? "" : " (disabled)").append(": ")
						.append(row.toString().replace("\n", " ").replace("  text: ", "").trim()).append('\n');
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), b);
		} else if (v instanceof Button) {
			b.append("  button").append(v.isEnabled() ? "" : " (disabled)").append(": ").append(((Button) v).getText())
					.append('\n');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			b.append("  text: ").append(((TextView) v).getText()).append('\n');
		}
	}

	/** Taps the menu row, button or link showing the text and runs what follows; returns the new top activity. */
	public static Activity tap(Activity a, String text) throws Exception {
		if (!tap(a.getWindow().getDecorView(), text)) throw new AssertionError("no \"" + text + "\" on " + describe(a));
		return follow();
	}

	/** Presses Back on the activity and runs what follows; returns the new top activity. */
	public static Activity back(Activity a) throws Exception {
		a.onBackPressed();
		return follow();
	}

	private static boolean tap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof ListView) {
			ListView lv = (ListView) v;
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				View row = lv.getAdapter().getView(i, null, lv);
				if (describeView(row).contains(text)) return lv.performItemClick(row, i, lv.getAdapter().getItemId(i));
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
		} else if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.hasOnClickListeners()) {
			return v.performClick();
		}
		return false;
	}

	private static String describeView(View v) {
		StringBuilder b = new StringBuilder();
		describe(v, b);
		return b.toString();
	}

	/** Starts the launcher activity as the home screen does and runs what follows; returns the top activity. */
	public static Activity launch(String launcherClass) throws Exception {
		return open(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), launcherClass));
	}

	/** First run: launches the app, waits until the stand-in has registered it, launches again; returns the top. */
	public static Activity registered() throws Exception {
		launch(UserLaunch.class.getName());
		if (!await(() -> !android.text.TextUtils.isEmpty(com.talmelix.ecid.PropertySet.getInstance().getString("Private.st.ha"))))
			throw new AssertionError("not registered");
		return launch(UserLaunch.class.getName());
	}

	/** The actions of the service intents run so far. */
	public static List<String> jobs() {
		List<String> l = new ArrayList<>();
		for (Intent i : started) l.add(i.getAction());
		return l;
	}

	/** Forgets the activities and services of the last run (call before each test). */
	public static void reset() {
		opened.clear();
		com.talmelix.ecid.BackStack.reset();
		started.clear();
		external.clear();
		services.clear();
	}
}
