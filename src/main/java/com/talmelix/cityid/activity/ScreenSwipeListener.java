/*
 * Fling detector for ScreenReview that steps its layoutIndex the way the D-pad keys do, with the
 * same wrap bounds.
 */
package com.talmelix.cityid.activity;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.talmelix.ecid.R;

public class ScreenSwipeListener extends GestureDetector.SimpleOnGestureListener {
	final ScreenReview review;

	public ScreenSwipeListener(ScreenReview review) {
		this.review = review;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		// A fling counts only if it travels more than 120 pixels horizontally at over 200 pixels
		// per second. Right-to-left moves forward and left-to-right moves back; anything else
		// returns false, leaving the gesture unhandled.
		if (event1.getX() - event2.getX() > 120
				&& Math.abs(velocityX) > 200) {
			// horizontal right<--left
			review.layoutIndex++;
			if (review.layoutIndex > R.layout.d67_db_confirmcheckupdates)
				review.layoutIndex = R.layout.d02_dbreq_freetrial;
			review.setContentView(review.layoutIndex);
			review.showScreenTag();
			return true;

		} else if (event2.getX() - event1.getX() > 120
				&& Math.abs(velocityX) > 200) {
			// horizontal left-->right
			review.layoutIndex--;
			if (review.layoutIndex < R.layout.d02_dbreq_freetrial)
				review.layoutIndex = R.layout.d67_db_confirmcheckupdates;
			review.setContentView(review.layoutIndex);
			review.showScreenTag();
			return true;
		}

		return false;
	}
}
