/*
 * Helpers and the action dispatcher for the picture-sharing screens. They read caller rows and
 * blocked-picture state from EcidCache, recent numbers from the call log, and flags from
 * PropertySet. getIntentForAction turns each PictureAction into the next screen intent. Network
 * work goes through ECIDRequestService intents, wrapped in a screen that routes to fail, success
 * or cancel actions; those actions come back into the same switch. Item builders produce
 * ScreenItem lists whose action and extra feed later dispatches.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.ecid.activity.Screen;
import com.talmelix.proxy.ContactUtils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class PictureMe implements Constants
{
	/**
	 * Decodes the temporary picture file; any exception is swallowed and null is returned.
	 */
	public static Bitmap loadTempPicture() {
		Bitmap b = null;
		try
		{
			FileInputStream inputStream = EcidUtils.openFileInput("picturemetemp.png");
			if (inputStream != null)
			{
				b = BitmapFactory.decodeStream(inputStream);
				if (b == null) {
					Log.e("PictureMe", "Invalid temporary image data.");
				}
			}
			else
			{
				Log.e("PictureMe", "Temporary image file not found.");
			}
			inputStream.close();
		}
		catch (Exception e)
		{
		}
		return b;
	}
	
	/**
	 * Lists at most five recent callers that have a stored picture which is not blocked. Each
	 * item's extra carries the number back into the RECENTCALLSELECTED action. The counter grows
	 * only for accepted rows, so skipped numbers do not use up the five slots.
	 */
	public static ArrayList getRecentCallItems(Context context)
	{
		ArrayList list = new ArrayList();
		
		final int maxItems = 5;
		
		ArrayList numbers = getRecentCallNumbers(context);
		if (numbers != null)
		{
			EcidCache cl = EcidCache.getInstance(context);
			
			int i = 0;
			for (Object oin : numbers)
			{
				if (i >= maxItems)
				{
					break;
				}
				
				String n = (String)oin;
				CallerIdEntry row = cl.findRow(n);
				if (row != null && row.pictureId != null && PictureStore.hasImage(row.pictureId) && !cl.isBlockedPicture(n))
				{
					// Uses the number stored in the cache row rather than the call-log number n
					// for display and for the extra.
					String[] nn = getCallerNameAndNumber(context, row.phoneNumber);
					row.loadPicture();
					ScreenItem item = new ScreenItem(row.picture, nn[0], nn[1]);
					item.action = PictureAction.RECENTCALLSELECTED;
					item.extra = row.phoneNumber;
					
					list.add(item);
					
					i++;
				}
			} 
		}
		
		return list;
	}
	
	public static void setPictureBlocked(Context context, String fullPhone, boolean blocked)
	{
		if (!TextUtils.isEmpty(fullPhone))
		{
			EcidCache cl = EcidCache.getInstance(context);
			cl.updateBlockPicture(fullPhone, blocked);
		}
	}
	
	/**
	 * Does nothing unless the DispPicMe feature is active. The flag is written and validated while
	 * holding the shared PropertySet lock.
	 */
	public static void setPictureMeEnabled(Context c, boolean pic)
	{
		PropertySet ps = PropertySet.getInstance();
		if (EcidLicenseState.isFeatureActive(ps, "DispPicMe"))
		{
			synchronized(ps)
			{
				EcidLicenseState.setPrefFlag(ps, "ShowPictureID", pic);
				ps.validate();
			}
		}
	}
	
	/**
	 * Returns {name, number}. A contacts name wins; otherwise the cache row's display name is
	 * used, but only when the NameId feature is active. With no name, the result is {formatted
	 * number, "Unknown"}. An empty input gives {"", ""}.
	 */
	public static String[] getCallerNameAndNumber(Context context, String fullPhone)
	{
		String name = "";
		String number = "";
		
		PropertySet ps = PropertySet.getInstance();
		
		if (!TextUtils.isEmpty(fullPhone))
		{
			String contactName = ContactUtils.getContactDisplayName(context, fullPhone);
			number = PhoneNumberUtils.formatNumber(fullPhone);
			
			CallerIdEntry ec = null;
			EcidCache cl = EcidCache.getInstance(context);
			ec = cl.findRow(fullPhone);

			if (ec != null) {
				if (TextUtils.isEmpty(contactName)) {
					if (EcidLicenseState.isFeatureActive(ps, "NameId"))
					{
						contactName = ec.displayName(true);
					}
				}
			}
			
			if (TextUtils.isEmpty(contactName))
			{
				// without a name the formatted number comes first
				name = number;
				number = "Unknown";
			}
			else
			{
				name = contactName;
			}
		}
		return new String[]{name,number}; 
	}
	
	/**
	 * Maps a PictureAction to the next screen intent, possibly doing the work first;
	 * returns null when the action only closes screens.
	 */
	static Intent getIntentForAction(Context c, Action k, Bundle p)
	{
		Intent i = null;
		
		PropertySet ps = PropertySet.getInstance();
		
		String localPhone = null;
		boolean blocked = false;
		// Extras read here are shared by several cases: paramBoolean1 is the block or share flag
		// and paramString1 is the phone number.
		if (p != null) 
		{
			blocked = p.getBoolean("paramBoolean1");
			localPhone = p.getString("paramString1");
		}
		
		switch ((PictureAction)k)
		{
		case PICTUREMETERMSOFSERVICE:
			i = IntentFactory.createScreenIntent(c, 78);
			break;
		case PRIVACYMENU:
			i = IntentFactory.createScreenIntent(c, 72);
			break;
		case CLEARBLOCKEDPHOTOS:
			i = IntentFactory.createScreenIntent(c, 79);
			break;
		case ABUSENOTIFICATION:
			i = IntentFactory.createScreenIntent(c, 80);
			break;
		case RECENTCALLS:
			i = IntentFactory.createScreenIntent(c, 74);
			break;
		case DISABLEPICTUREME:
			i = IntentFactory.createScreenIntent(c, 55);
			break;
		case BLOCKPHOTOSUCCESS:
			// With the flag set, the picture is reported as abuse, which also blocks it locally;
			// without it, the picture is only blocked.
			if (blocked)
			{
				reportPictureAbuse(c, localPhone);
				i = IntentFactory.createScreenIntent(c, 77);
			}
			else
			{
				setPictureBlocked(c, localPhone, true);
				i = IntentFactory.createScreenIntent(c, 103);
			}
			break;
		case UNBLOCKSELECTED:
			i = IntentFactory.createScreenIntent(c, 113);
			i.putExtra("StringParam", p.getString("paramString1"));
			break;
		case UNBLOCKPHOTOSUCCESS:
			{
				String num = localPhone;
				if (p != null) {
					num = p.getString("paramString1");
				}
				setPictureBlocked(c, num, false);
				i = IntentFactory.createScreenIntent(c, 114);
				i.putExtra("StringParam", p.getString("paramString1"));
			}
			break;
		case RECENTCALLSELECTED:
			i = IntentFactory.createScreenIntent(c, 75);
			i.putExtra("StringParam", p.getString("paramString1"));
			break;
		case CLEARBLOCKEDCONFIRM:
			clearBlockedPictures(c);
			i = IntentFactory.createScreenIntent(c, 102);
			break;
		case MANAGEBLOCKEDPHOTOS:
			if (hasBlockedPictures(c))
				i = IntentFactory.createScreenIntent(c, 112);
			else
				i = IntentFactory.createScreenIntent(c, 72);
			break;
		case DISABLEPICTUREMECONFIRM:
			{
				// Request-screen pattern, also used by the fetch and upload cases: the service
				// intent travels inside screen 43, and the three destinations name the actions
				// dispatched back here on each outcome.
				Intent requestIntent = new Intent(c, ECIDRequestService.class);
				requestIntent.setAction("DisablePictureMEJob");

				i = IntentFactory.createScreenIntent(c, 43);
				i.putExtra("requestintent", requestIntent);
				PictureController.putDestination(i, "failinput", PictureAction.DISABLEPICTUREMEFAILURE);
				PictureController.putDestination(i, "successinput", PictureAction.DISABLEPICTUREMESUCCESS);
				PictureController.putDestination(i, "cancelinput", FlowAction.ACTIONCANCELLED);
			}
			break;
		case DISABLEPICTUREMEFAILURE:
			i = IntentFactory.createScreenIntent(c, 51);
			PictureController.putDestination(i, "okinput", PictureAction.PICTUREME);
			i.putExtra("actionname", c.getString(R.string.disable_picture_me_action));
			break;
		case DISABLEPICTUREMESUCCESS:
			disablePictureMe();
			i = IntentFactory.createScreenIntent(c, 67);
			break;
		case ENABLEPICTUREME:
			i = IntentFactory.createScreenIntent(c, 59);
			break;
		case GETPICTUREFAILED:
			i = IntentFactory.createScreenIntent(c, 111);
			break;
		case GETPICTUREFAILEDAFTERSUB:
			i = IntentFactory.createScreenIntent(c, 118);
			break;
		case GETPICTURESUCCESS:
			if (EcidLicenseState.isPrefSet(ps, "EnablePictureME"))
			{
				i = IntentFactory.createScreenIntent(c, 59);
			}
			else
			{
				i = IntentFactory.createScreenIntent(c, 67);
			}
			break;

		case BLOCKPHOTOS:
			{
				i = IntentFactory.createScreenIntent(c, 73);
			}
			break;
		case INITPICTURE:
			i = IntentFactory.createScreenIntent(c, 57);
			break;
		case ADDITIONALCONFIG:
		{
			// Fetches a picture only when the SetPicMe feature is active and the EnablePictureME
			// preference is not yet set; otherwise the screens are unwound and null is returned.
			if (EcidLicenseState.isFeatureActive(ps, "SetPicMe") &&
			    !EcidLicenseState.isPrefSet(ps, "EnablePictureME")) {
				Intent requestIntent = new Intent(c, ECIDRequestService.class);
				requestIntent.setAction("PictureFetchJob");

				i = IntentFactory.createScreenIntent(c, 43);
				i.putExtra("requestintent", requestIntent);
				PictureController.putDestination(i, "failinput", PictureAction.GETPICTUREFAILEDAFTERSUB);
				PictureController.putDestination(i, "successinput", PictureAction.INITPICTURE);
				PictureController.putDestination(i, "cancelinput", FlowAction.ACTIONCANCELLED);
			} else {
				Screen.finishUntilRoot(c);
			}
		}
		break;
		case PICTUREME:
		{
			Intent requestIntent = new Intent(c, ECIDRequestService.class);
			requestIntent.setAction("PictureFetchJob");

			i = IntentFactory.createScreenIntent(c, 43);
			i.putExtra("requestintent", requestIntent);
			PictureController.putDestination(i, "failinput", PictureAction.GETPICTUREFAILED);
			PictureController.putDestination(i, "successinput", PictureAction.GETPICTURESUCCESS);
			PictureController.putDestination(i, "cancelinput", FlowAction.ACTIONCANCELLED);
			
			// Set only for the initial fetch; it is read by the request screen.
			i.putExtra("immediatecancel", true);

			Bundle b = i.getExtras();
			i.setExtrasClassLoader(c.getClassLoader());
		}
		break;
		case PICTURESAVED:
			i = IntentFactory.createScreenIntent(c, 59);
			break;
		case PICKPHOTOCANCEL:
			Screen.finishUntilRoot(c);
			break;
		case PICKPHOTOCONFIRM:
			i = IntentFactory.createScreenIntent(c, 48);
			break;
		case SAVEPICTURE:
			i = IntentFactory.createScreenIntent(c, 82);
			break;
		case SETPICTUREMEPREFERENCE:
		{
			boolean sharePicture = false;
			
			if (p != null)
			{
				sharePicture = p.getBoolean("paramBoolean1");
			}
			Log.d("PictureMe", "PictureMePref " + sharePicture);
			setPictureMeEnabled(c, sharePicture);
			// Closes everything and returns null, so the caller gets no next screen.
			Screen.finishAllScreensAndExit(c);
		}
		break;
		case SKIPSETUPPICTUREME:
			i = IntentFactory.createScreenIntent(c, 58);
			break;
		case UPLOADPICTURE:
		{
			Intent requestIntent = new Intent(c, ECIDRequestService.class);
			requestIntent.setAction("SetPictureJob");
			// The service reads the temporary file written before upload; enablePictureMe()
			// deletes that file once the upload succeeds.
			requestIntent.putExtra("picturefilename", "picturemetemp.png");
			requestIntent.putExtra("mimetype", "image/jpeg");

			i = IntentFactory.createScreenIntent(c, 43);
			i.putExtra("requestintent", requestIntent);
			PictureController.putDestination(i, "failinput", PictureAction.UPLOADPICTUREFAILURE);
			PictureController.putDestination(i, "successinput", PictureAction.UPLOADPICTURESUCCESS);
			PictureController.putDestination(i, "cancelinput", FlowAction.ACTIONCANCELLED);
		}
		break;
		case UPLOADPICTUREFAILURE:
			{
				i = IntentFactory.createScreenIntent(c, 51);
				
				i.putExtra("actionname", c.getString(R.string.upload_picture));
			}
			break;
		case UPLOADPICTURESUCCESS:
			enablePictureMe();
			Screen.finishUntilRoot(c);
			break;
		default:
			break;
		}
		
		return i;
	}

	public static Bitmap getSelfPicture()
	{
		Bitmap b = PictureStore.loadBitmap("self");
		return b;
	}

	/**
	 * An empty number yields the placeholder drawable; a number missing from the cache yields
	 * null.
	 */
	public static Bitmap getPictureForNumber(Context context, String localPhone)
	{
		Bitmap b = null;
		
		if (!TextUtils.isEmpty(localPhone))
		{
			CallerIdEntry ec = null;
			EcidCache cl = EcidCache.getInstance(context);
			ec = cl.findRow(localPhone);
			if (ec != null)
			{
				ec.loadPicture();
				b = ec.picture;
			}
		}
		else
		{
			b = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_picture);
		}
		
		return b;
	}
	
	/**
	 * Applies the same filter as getRecentCallItems, but with no cap, and stops at the first
	 * match.
	 */
	public static boolean hasUnblockedRecentPicture(Context context)
	{
		ArrayList numbers = getRecentCallNumbers(context);
		if (numbers != null)
		{
			EcidCache cl = EcidCache.getInstance(context);
			for (Object oin : numbers) {
				String n = (String)oin;
				CallerIdEntry row = cl.findRow(n);
				if (row != null && row.pictureId != null && PictureStore.hasImage(row.pictureId) && !cl.isBlockedPicture(n))
				{
					return true;
				}
			} 
		}
		
		return false;
	}
	
	
	/**
	 * Every item shares one placeholder bitmap, not the blocked picture. Blocked numbers no longer
	 * in the cache are left out, as are empty entries.
	 */
	public static ArrayList getBlockedPictureItems(Context context)
	{
		ArrayList list = new ArrayList();
		
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_picture);
		
		EcidCache cl = EcidCache.getInstance(context);
		String[] blocked = cl.getBlockedPictures();
		if (blocked != null && blocked.length > 0)
		{
			for (String n : blocked)
			{
				if (!TextUtils.isEmpty(n))
				{
					if (cl.findRow(n) != null)
					{
						String[] nn = getCallerNameAndNumber(context, n);
						ScreenItem item = new ScreenItem(b, nn[0], nn[1]);
						item.action = PictureAction.UNBLOCKSELECTED;
						item.extra = n; 
						
						list.add(item);
					}
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Clears the preference and deletes the stored picture file, so a later enable needs a new
	 * upload.
	 */
	public static void disablePictureMe()
	{
		EcidLicenseState.setPrefInt("EnablePictureME", 0);
		EcidUtils.deleteInternalFile("pictureme.png");
	}

	/**
	 * Blocks the picture locally first. The report request is sent only when the cache row has a
	 * picture id, and is marked to retry and persist.
	 */
	public static void reportPictureAbuse(Context context, String fullPhone) {
		if (!TextUtils.isEmpty(fullPhone))
		{

			EcidCache cl = EcidCache.getInstance(context);
			cl.updateBlockPicture(fullPhone, true);

			CallerIdEntry ec = cl.findRow(fullPhone);
			if (ec != null && !TextUtils.isEmpty(ec.pictureId)) {
				Intent requestIntent = new Intent(context, ECIDRequestService.class);
				requestIntent.setAction("ReportAbuseJob");

				requestIntent.putExtra("retry", true);
				requestIntent.putExtra("persistent", true);
				
				requestIntent.putExtra("mdn", fullPhone);
				requestIntent.putExtra("pictureid", ec.pictureId);
				requestIntent.putExtra("reason", 1000);
				
				context.startService(requestIntent);
			}
		}
	}

	public static void enablePictureMe() {
		EcidUtils.deleteInternalFile("picturemetemp.png");
		EcidLicenseState.setPrefInt("EnablePictureME", 1);
	}

	/**
	 * Builds the full item list just to test for emptiness, so it applies the same cache-row
	 * filter as the manage screen.
	 */
	public static boolean hasBlockedPictures(Context c)
	{
		return getBlockedPictureItems(c).size() > 0;
	}
	
	public static void clearBlockedPictures(Context c) 
	{
		EcidCache cl = EcidCache.getInstance(c);
		cl.clearBlockPictures();
	}

	/**
	 * Returns the distinct non-empty numbers of the calls from the last 24 hours
	 * that are not outgoing, newest first.
	 * 
	 * @return an ArrayList of numbers
	 */
	private static ArrayList getRecentCallNumbers(Context context)
	{
		ArrayList list = new ArrayList();
		
		HashMap uniqueLocalPhone = new HashMap();
		
		String[] projection = new String[] {
				CallLog.Calls.NUMBER
		};
		
		// calculate the cutoff time
		long now = System.currentTimeMillis();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms; the int product fits without overflow before
		// widening to long.
		long windowStart = now - (24 * 60 * 60 * 1000); // 24 hours
		
		// skip outgoing calls
		String where = "(" + CallLog.Calls.TYPE + " != " + CallLog.Calls.OUTGOING_TYPE + ")"
				+ " AND (" + CallLog.Calls.DATE + " >= " + windowStart + ")";

		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, where , null, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor != null) {
			int columnIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
			while (cursor.moveToNext()) {
				String callNumber = cursor.getString(columnIndex);
				// The HashMap is used only as a seen-set, so the first and newest occurrence of
				// each number keeps its position.
				if (!TextUtils.isEmpty(callNumber) && !uniqueLocalPhone.containsKey(callNumber))
				{
					uniqueLocalPhone.put(callNumber, "");
					list.add(callNumber);
				}
			}
			
			cursor.close();
		}
		return list;
	}
	
}
