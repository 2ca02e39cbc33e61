/*
 * Base for every CityID dialog screen. It keeps one live instance in the static current, passes
 * the state machine's CityIdResponse to the next screen as intent extra "1", and finishes itself
 * after each navigation. The Back key sends input 40 to the handset status and follows the
 * returned response. Subclasses call refreshChargeDisplay after setting their layout; it hides the
 * data-charge notice depending on the Zero-Rated-Data global parameter and the carrier.
 */
package com.talmelix.cityid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talmelix.cityid.TalmelixBuild;
import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.ecid.R;

public class CityIdActivity extends Activity implements CityIdComponent {
  /**
   * Holds the most recently created screen. onCreate finishes the previous one so that only one
   * dialog stays open.
   */
  public static CityIdActivity current = null;
  /**
   * Set by subclasses to the layout they inflated.
   */
  public int layoutId = 0;
  public Handler handler = new ActivityHandler(this);

  /**
   * Empty hook that subclasses override to handle messages delivered through handler.
   */
  protected void onMessage(Message message) {
  }

  /**
   * Read the response entity to which the previous activity is responding.
   * 
   * @return The response object.
   */
  protected CityIdResponse readResponse() {
    // Returns null when there is no intent. The cast expects the extra that navigate writes under
    // key "1".
    Intent intent = getIntent();
    if (intent == null)
      return null;
    Parcelable p = intent.getParcelableExtra("1");
    return (CityIdResponse) p;
  }

  /**
   * Creates an intent to launch the activity specified as a parameter.
   * 
   * @param r The response object containing the activity to launch.
   */
  protected void navigate(CityIdResponse r) {
    // A null response or class leaves this screen open. Otherwise the screen always finishes, and
    // the placeholder class means finish without opening anything.
    if (r == null || r.activityClass == null)
      return;
    if (r.activityClass != PlaceholderActivity.class) {
      Intent intent = new Intent(this, r.activityClass);
      intent.putExtra("1", r);
      // Keep the expiry dialog out of the history stack.
      if (r.activityClass == D19_CityIDFreeTrialExpire.class)
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      startActivity(intent);
    }
    finish();
  }

  /**
   * Retain this activity across configuration changes.
   */
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Returning this makes getLastNonConfigurationInstance in the recreated activity return the
    // old object, which onCreate then compares with current.
    return this;
  }

  /**
   * Initialize this context object.
   * 
   * @param savedState A mapping from View IDs to the View's saved state.
   */
  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    if (current != null && current != this) {
      // If new activity is retained non-configuration instance, presume it's
      // been recreated due to a configuration change.
      Object instance = getLastNonConfigurationInstance();
      // After a configuration change, current is the retained old instance and is not finished.
      // Any other earlier screen is finished.
      if (current != instance)
        current.finish();
    }
    current = this;
  }

  /**
   * Set current activity in CityIDApplication
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Reports focus gains and losses so the application knows which screen is in front.
    CityIdApplication.setForegroundActivity(this, hasFocus);
    super.onWindowFocusChanged(hasFocus);
  }

  /**
   * Perform special treatment of the Back key on SDK versions before 5.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Before SDK 5 the platform does not call onBackPressed, so the first Back press is routed to
    // it here. Repeats from a held key are ignored.
    if (TalmelixBuild.SDK < 5) {
      if (keyCode == KeyEvent.KEYCODE_BACK
          && event.getRepeatCount() == 0) {
        onBackPressed();
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Send the back key event and navigate to the resulting activity.
   */
  @Override
  public void onBackPressed() {
    // Input 40 goes through the handset state machine, and whatever screen it picks is opened.
    CityIdResponse r = CityIdApplication.getHandsetStatus().sendActivityEvent(
        40, this);
    navigate(r);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
  }

  protected void refreshChargeDisplay() {
    
    // The charge notice is adjusted only when the parameter exists. Any value other than "0" hides
    // it. A value of "0" hides it only on carrier ATT, and only on D30_PurchaseOptions or
    // D31_PurchaseConfirm.
    String zeroRated = CityIdApplication
        .getGlobalParam("Zero-Rated-Data");
       
    if(zeroRated!=null){
    
       TextView charges = (TextView) findViewById(R.id.charges);
    
       if (!zeroRated.equals("0"))
           charges.setVisibility(View.INVISIBLE);
       else {
           if ((TalmelixBuild.CAR.equalsIgnoreCase("ATT")) && (this instanceof D30_PurchaseOptions || this instanceof D31_PurchaseConfirm)) {
             charges.setVisibility(View.INVISIBLE);
       }
    }
    
       // Removes the '*' marker from the dialog text, so "Charges may apply*" becomes "Charges may
       // apply". This also runs only when the parameter is set.
       TextView dialogText = (TextView) findViewById(R.id.text);
       if (dialogText != null) {
         CharSequence text = dialogText.getText();
         for (int i = 0; i <= text.length() - 1; i++) {
           if (text.charAt(i) == '*') {
             CharSequence previousText = text.subSequence(0, i);
             CharSequence nextText = "";
             if (i + 1 <= text.length() - 1)
               nextText = text.subSequence(i + 1, text.length());
             dialogText.setText(previousText + "" + nextText);
           }
         }
       }
     }
  }
}
