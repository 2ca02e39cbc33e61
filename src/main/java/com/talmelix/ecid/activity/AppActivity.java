/*
 * Base activity that expands property placeholders in its title and listed text views, chooses the
 * UI license key, and keeps a static reference to the most recently created activity. When it is
 * created while a different activity is current, the old one is finished unless it is a Screen or
 * ScreenDlg. In that case the new one is also pushed on the back stack, unless it is itself a
 * Screen or ScreenDlg. setContentView drives setup in a fixed order: window features, the layout,
 * the license key, the onSetup hook, then text expansion.
 */
package com.talmelix.ecid.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.talmelix.ecid.BackStack;
import com.talmelix.ecid.Constants;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;

public class AppActivity 
extends Activity 
implements Constants
{
	 /**
     * Id of the layout of the activity after setContentView is called.
     */
    protected int layoutResId = 0;
    protected String licenseKey = null;

	protected static AppActivity currentActivity = null;

	protected void loadLicenseKey() {
		licenseKey = null;
		PropertySet store = PropertySet.getInstance();
		int i = EcidLicenseState.getUiLicenseId(store);
		// -1 means there is no UI license id; any failed lookup falls back to "Ecid.LicDefs[0]".
		if(i != -1)
			licenseKey = EcidLicenseState.findLicenseDefKey(store, "Ecid", i);
		if(licenseKey == null)
			licenseKey = "Ecid.LicDefs[0]";
	}
	
	protected void onSetup() {		
	}
	
	public void onCancel() {
	}

	@Override
	public void onBackPressed() {
		Screen.finishAllScreensAndExit(this);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The retained instance is this activity's earlier incarnation from before a configuration
		// change, so a rotation neither finishes it nor pushes it again.
		if(currentActivity != null &&
				currentActivity != this &&
				currentActivity != getLastNonConfigurationInstance()) {
			if(!(currentActivity instanceof Screen) &&
					!(currentActivity instanceof ScreenDlg))
            	currentActivity.finish();
			if(this instanceof Screen || this instanceof ScreenDlg) {
		    } else {
		    	BackStack.getInstance().push(getContentLayoutId(), this);
		    }
		}
		currentActivity = this;
	}

	protected int[] getTextViewIds() {
		return null;
	}
	
	protected int getContentLayoutId() {
		return -1;
	}
	
	protected int getTitleResId() {
		return 0;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Before Eclair the platform never calls onBackPressed, so the first back press is routed
		// there by hand; later versions call it themselves.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
		        && keyCode == KeyEvent.KEYCODE_BACK
		        && event.getRepeatCount() == 0) {
		    onBackPressed();
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns itself so that onCreate after a configuration change can recognise the old
		// instance.
		return this;
	}
	
	@Override
	public void setContentView(int layoutResId) {
		final boolean isPortrait = getResources().getConfiguration().orientation ==
			Configuration.ORIENTATION_PORTRAIT;
		Window w = null;
		// requestFeature must run before super.setContentView. If it throws, for example because
		// content is already set, w is cleared and the landscape icon is skipped.
		try {
			w = getWindow();
			if(isPortrait)
				w.requestFeature(Window.FEATURE_NO_TITLE);
			else
				w.requestFeature(Window.FEATURE_RIGHT_ICON);
		} catch(Exception e) {
			w = null;
		}
		
		super.setContentView(layoutResId);		
		
		if(!isPortrait && w != null)
			w.setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, R.drawable.app_icon);		
		
		this.layoutResId = layoutResId;
		loadLicenseKey();
		onSetup();
		PropertySet store = null;
		// The title is only set in landscape, since portrait requests no title bar.
		if(!isPortrait) {
			int id = getTitleResId();
			if(id > 0) {
				store = PropertySet.getInstance();
				String s = getString(id);
				s = store.expand(s);
				setTitle(s);
			}
		}
		
		int[] ids = getTextViewIds();
		if(ids != null) {
			if(store == null)
				store = PropertySet.getInstance();
			int n = ids.length;
			for(int i = 0; i < n; i++) {
				// Every listed id must exist in the layout; the text is replaced only when
				// expansion changed it.
				TextView v = (TextView) findViewById(ids[i]);
				String s = v.getText().toString();
				String s1 = store.expand(s);
				if(!s.equals(s1))
					v.setText(s1);
			}
		}
	}	
}
