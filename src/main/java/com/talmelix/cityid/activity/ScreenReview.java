/*
 * Previews layouts by treating layout resource ids as a consecutive integer range. layoutIndex
 * holds the current id, and D-pad keys here or flings in ScreenSwipeListener step it by one, wrap
 * at the range ends and reload the content view. The index survives recreation through the saved
 * instance state under the key MSCREEN and is read back in onRestoreInstanceState. After each
 * change the screen_tag view is made visible if the layout has one.
 */
package com.talmelix.cityid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talmelix.ecid.R;

/**
 * Cycles through the app's layouts with the D-pad or swipe gestures.
 **/
public class ScreenReview extends Activity {
	/**
	 * Public and non-final because ScreenSwipeListener changes it directly.
	 */
	public int layoutIndex;
	
	private GestureDetector gestureDetector;

	final void showScreenTag() {
		//Show TAG
		TextView v = (TextView) findViewById(R.id.screen_tag);
		if (v != null)
			v.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("Jdoe:onCreate:" + layoutIndex);

		// On recreation no layout is set here; onRestoreInstanceState supplies the saved index and
		// sets it.
		if (savedInstanceState == null) {
			// Start with the first layout
			layoutIndex = R.layout.d02_dbreq_freetrial;
		setContentView(layoutIndex);
		showScreenTag();
		}
		// Gesture detection
		gestureDetector = new GestureDetector(new ScreenSwipeListener(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
			layoutIndex++;
			// wrap around at the end of the layout resource range
			if (layoutIndex > R.layout.d67_db_confirmcheckupdates)
				layoutIndex = R.layout.d02_dbreq_freetrial;
			setContentView(layoutIndex);
			break;

		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			layoutIndex--;
			// wrap around at the start of the layout resource range
			if (layoutIndex < R.layout.d02_dbreq_freetrial)
				layoutIndex = R.layout.d67_db_confirmcheckupdates;
			setContentView(layoutIndex);
			break;
		}
		showScreenTag();
		// Other keys leave the index unchanged but still reach the default key handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	layoutIndex = savedInstanceState.getInt("MSCREEN");
	setContentView(layoutIndex);
	showScreenTag();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	outState.putInt("MSCREEN", layoutIndex);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

}
