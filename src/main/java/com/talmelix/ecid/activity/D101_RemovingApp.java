/*
 * Asks ECIDRequestService to hide the client, waits for the service's reply through a one-shot
 * pending result, then closes and either keeps the app or finishes all screens.
 */
package com.talmelix.ecid.activity;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talmelix.ecid.ECIDRequestService;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.ScreenAction;

public class D101_RemovingApp extends Screen {

	private boolean keepApp;

	@Override
	public void onCancel() {
		Intent intent = new Intent(this, ECIDRequestService.class) ;
		intent.setAction("HideClientJob") ;
		intent.putExtra("cancel", true);
		startService(intent);
	}

	/**
	 * The pending result delivers the service's reply to onActivityResult with request code 0.
	 */
	protected void startHideClient() {
		Intent intent = new Intent(this, ECIDRequestService.class) ;
		intent.setAction("HideClientJob") ;
		intent.putExtra("notifyintent",createPendingResult(0, new Intent(), PendingIntent.FLAG_ONE_SHOT)) ;
		startService(intent) ;
	}
	
	@Override
	protected void onActivityResult(int arg0, int resultCode, Intent arg2) {
		// Result -17 keeps the app; any other code finishes and clears all screens.
		if(resultCode == -17) {
			keepApp = true;
		} else {
			finishAllAndClear(this);
		}
		finish();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String code = getIntent().getStringExtra("screen_review_extra");
		// "dontremove" marks the app as kept, which suppresses both the service request and the
		// success navigation in onDestroy.
		if(!TextUtils.isEmpty(code) && "dontremove".equals(code)) {
			keepApp = true;
		}
		super.onCreate(savedInstanceState);
		// Skipped after a configuration change, so the request is sent only once.
		if(getLastNonConfigurationInstance() == null && !keepApp)
			startHideClient();
	}
	
	@Override
	protected void onDestroy() {
		// Reached both after the service reply and after a loss of focus, as long as keepApp is
		// still false.
		if(isFinishing() && !keepApp) {
			PictureController.navigate(this, ScreenAction.REMOVEAPPSUCCESS);
		}
		super.onDestroy();
	}
		
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(!hasFocus && !isFinishing())
			finish();
	}
}
