/*
 * Enumerates the picture feature's actions, from notifications and blocking to uploads and saving.
 * Each constant routes to PictureMe.getIntentForAction. key() joins the simple class name and the
 * ordinal, so ADDITIONALCONFIG is "PictureAction:1", and reordering the constants changes every
 * later key.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public enum PictureAction implements Action {
	ABUSENOTIFICATION,
	ADDITIONALCONFIG,
	BLOCKPHOTOS,
	BLOCKPHOTOSUCCESS,
	CLEARBLOCKEDCONFIRM,
	CLEARBLOCKEDPHOTOS,
	DISABLEPICTUREME,
	DISABLEPICTUREMECONFIRM,
	DISABLEPICTUREMEFAILURE,
	DISABLEPICTUREMESUCCESS,
	ENABLEPICTUREME,
	GETPICTUREFAILED,
	GETPICTURESUCCESS,
	GETPICTUREFAILEDAFTERSUB,
	INITPICTURE,
	MANAGEBLOCKEDPHOTOS,
	PICKPHOTOCANCEL,
	PICKPHOTOCONFIRM,
	PICTUREME,
	PICTUREMETERMSOFSERVICE,
	PICTURESAVED,
	PRIVACYMENU,
	RECENTCALLS,
	RECENTCALLSELECTED,
	SAVEPICTURE,
	SETPICTUREMEPREFERENCE,
	SKIPSETUPPICTUREME,
	UNBLOCKPHOTOSUCCESS,
	UNBLOCKSELECTED,
	UPLOADPICTURE,
	UPLOADPICTUREFAILURE,
	UPLOADPICTURESUCCESS;
	@Override
	public Intent createIntent(Context context, Action action, Bundle params) {
		return PictureMe.getIntentForAction(context, action, params);
	}
	@Override
	public String key() {
		return getClass().getSimpleName() + ":" + ordinal();
	}

}
