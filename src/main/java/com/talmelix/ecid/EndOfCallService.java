package com.talmelix.ecid;

import android.content.Intent;
import android.os.Handler;

import java.util.Date;

public class EndOfCallService extends AsyncService implements Constants
{
	private String[] telNumbers; 
	private Handler handler = new Handler();
	private Runnable popupRunnable;

	public EndOfCallService() {
		super("EndOfCallService");
	}

	private void requestLookup(EcidCache cache, String telno, ReminderState reminder) {
		boolean extendedOnly = true;
		String cnamString = null;
		boolean flush = false;
		if ((reminder != null) && (reminder.pendingIntent != null)) {
			cnamString = reminder.tag;
			extendedOnly = reminder.active;
			flush = true;
		}
		if (flush) {
			Intent intent = new Intent(this, ECIDRequestService.class);
			intent.setAction("LookupJob");
			intent.putExtra("telno", telno);
			if (!extendedOnly) {
				intent.putExtra("extendedOnly", "false");
			} else {
				intent.putExtra("extendedOnly", "true");
			}
			if (cnamString != null) {
				intent.putExtra("cnam15Character", cnamString);
			}
			intent.putExtra("retry", true);
			startService(intent);
		}
	}

	private boolean isEligibleForPopup(EcidCache cache, String phoneno, boolean onlyAddFromEcidCache) {
		CallerIdEntry entry = cache.findRow(phoneno);
		return onlyAddFromEcidCache && (entry != null) && cache.hasPimEntry(entry.phoneNumber) && (!entry.a2c);
	}

	@Override
	protected void handleIntent(Intent intent) {
		int pop_up_numbers = 0;

		PropertySet props = PropertySet.getInstance();

		telNumbers = App.takePendingMessages();
		App.clearPendingMessages();

		PictureController.checkLicenseSubstates(telNumbers.length);

		boolean onlyAddFromEcidCache =
			EcidLicenseState.shouldAddContactsAtEndOfCall();
		if (EcidLicenseState.isFeatureActive(props, "NameId")) {
			EcidCache cache = EcidCache.getInstance(this);
			int pim_count = 0;
			boolean someForPopup = false;
			for (int i = 0; i < telNumbers.length; i++) {
				String telno = EcidUtils.stripCountryCode(telNumbers[i]);
				ReminderState reminder = CallerIdLookupAsync.getPending(telno);
				requestLookup(cache, telno, reminder);
				if (!someForPopup) {
					someForPopup = isEligibleForPopup(cache, telno, onlyAddFromEcidCache);
				}
				if (cache.hasPimEntry(telno)) {
					pop_up_numbers = pop_up_numbers + 1;
				}
				if (App.cache.containsKey(telno)) {
					pim_count = pim_count + 1;
				}
			}
			Date lastContact = props.getDate("State.LastCASContact");
			Integer clearInterval = props.getInteger("Ops.CacheClearInterval");
			long contactExpired = (clearInterval == null) ? (60l * 24l * 60l * 60l * 1000l) : (clearInterval * 1000l);
			if ((lastContact == null) || ((System.currentTimeMillis() - lastContact.getTime()) < contactExpired)) {
				cache.expireRows();
			} else {
				cache.clearAll();
			}

			// A push that could not update the name cache asks for a full name-cache sync; the
			// sync adds the numbers of this call that are still pending to the add-contacts list.
			if (props.getIntOr("State.NameCacheSyncNeeded", 0) != 0) {
				synchronized (props) {
					props.hasKey("State.NameCacheSyncNeeded"); // remove
				}
				Intent sync = new Intent(this, ECIDRequestService.class);
				sync.setAction("NameCacheSyncJob");
				sync.putExtra("SyncCacheNumbers", telNumbers);
				sync.putExtra("SyncCacheTime", System.currentTimeMillis());
				sync.putExtra("retry", true);
				startService(sync);
			}

			if ((pop_up_numbers != 0) && someForPopup) {
				if ((pop_up_numbers == pim_count) && !PictureController.isActive()) {
					int delay = PropertySet.getInstance().getIntOr("Ops.AddContactPopupDelay", 8);
					// The runner keeps this call's numbers, which a later call may replace here.
					popupRunnable = new EndOfCallRunner(this, telNumbers);
					handler.postDelayed(popupRunnable, delay * 1000);
				} else {
					ContactActions.promptAddContacts(this, telNumbers, false);
				}
			} else {
				EcidCache.getInstance(this).clearPrimaryAddContacts();
			}
		}
	}

	public void showPopup(String[] numbers) {
		ContactActions.promptAddContacts(this, numbers, false);
	}
}
