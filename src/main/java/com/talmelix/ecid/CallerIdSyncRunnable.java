package com.talmelix.ecid;

import android.content.Context;
import android.text.TextUtils;

/** Runnable that updates a row in the cache with a query result. */
class CallerIdSyncRunnable implements Runnable
{
	final RowPushHandler request;
	final boolean presetSync;
	final Context context;
	final CallerIdEntry result;

	CallerIdSyncRunnable(RowPushHandler request, boolean presetSync, Context context, CallerIdEntry result)
	{
		this.request = request;
		this.presetSync = presetSync;
		this.context = context;
		this.result = result;
	}
	
	@Override
	public void run()
	{
		Thread.yield();
		if (presetSync)
		{
			PropertySet ps = PropertySet.getInstance();
			synchronized (ps)
			{
				ps.setInt("State.NCSyncPreset", 1);
			}
		}
		// If we got an actual hit, and the name matches the old name, reset the NC delta to the new name. 
		EcidCache db = EcidCache.getInstance(context);
		// A row number of 200 is excluded from the name-cache update.
		if (result.rowNumber != 200)
		{
			String oldNC = db.getExtraString();
			// The stored value is replaced only when it matches the request's old value; otherwise
			// a full name-cache sync is flagged.
			if (!TextUtils.isEmpty(oldNC) && oldNC.equalsIgnoreCase(this.request.oldValue))
			{
				db.setExtraString(this.request.newValue);
			}
			else
			{
				PropertySet ps = PropertySet.getInstance();
				synchronized (ps)
				{
					ps.setInt("State.NameCacheSyncNeeded", 1);
				}
			}
		}
		CallerIdEntry existingRow = db.findRow(result.phoneNumber);
		if (existingRow != null)
		{
			// We have an existing row to overwrite.
			if (!TextUtils.isEmpty(existingRow.pictureId))
			{
				// The old row's picture is removed because the saved row will carry no picture ID.
				PictureStore.deleteImages(existingRow.pictureId);
			}
		}
		
		// Clear the picture ID before saving the row.
		result.pictureId = null;
		
		db.saveRow(result);
		
		App.contactUpdateTime = System.currentTimeMillis();

		// Runs after the save so that the pending result reflects the new row.
		CallerIdLookupAsync.sendPendingResult(context, this.result.phoneNumber);
	}
}
