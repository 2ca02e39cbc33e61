/*
 * Carries the settings for showing a dialog: the BackStack that owns it, the Activity it belongs
 * to, a request code, and three flags for dismissing, cancelling and showing progress. The values
 * are fixed when the object is built and read back through the getters.
 */
package com.talmelix.ecid;

import android.app.Activity;

public class DialogConfig {
  /**
   * This field is package-visible and has no getter, so only classes in this package can read the
   * owner.
   */
  final BackStack owner;
  private Activity activity;
  private int requestCode;
  private boolean dismissable;
  private boolean cancelable;
  private boolean showProgress;

  /**
   * The short form leaves all three flags false.
   */
  public DialogConfig(BackStack owner, Activity activity, int requestCode) {
    this.owner = owner;
    dismissable = false;
    cancelable = false;
    showProgress = false;

    this.activity = activity;
    this.requestCode = requestCode;
  }

  public DialogConfig(BackStack owner, Activity activity, int requestCode,
      boolean dismissable, boolean cancelable, boolean showProgress) {
    this.owner = owner;
    this.dismissable = false;
    this.cancelable = false;
    this.showProgress = false;

    this.activity = activity;
    this.requestCode = requestCode;
    this.dismissable = dismissable;
    this.cancelable = cancelable;
    this.showProgress = showProgress;
  }

  public Activity getActivity() {
    return activity;
  }

  public int getRequestCode() {
    return requestCode;
  }

  public boolean isDismissable() {
    return dismissable;
  }

  public boolean isCancelable() {
    return cancelable;
  }

  public boolean isShowProgress() {
    return showProgress;
  }
}
