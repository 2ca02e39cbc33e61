/*
 * Prompts the user to save a caller's number as a new contact, merge it into an existing one, or
 * dismiss it. The number comes from the intent or from the cache's primary add-contact entry, and
 * EcidCache also keeps a PIM entry list that the prompt works through and the notification
 * reflects. Buttons start chains of sub-activities keyed by request code: 3 picks an account for a
 * new contact, 1 then 2 pick a contact and its raw contact, and 4 picks an account for merging.
 * onActivityResult routes each reply. waitingForResult marks an open prompt whose PIM entry has
 * not yet been removed.
 */
package com.talmelix.ecid.activity;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.ContactAction;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.PictureController;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.R;
import com.talmelix.ecid.ScreenAction;
import com.talmelix.proxy.ContactUtils;

import java.util.Arrays;

public class D11_AddContact extends Screen implements View.OnClickListener {

    protected EcidCache contactManager;
    protected CallerIdEntry contact;
    protected String number = null;
    protected String[] incomingNumbers = null;
    protected String accountType;
    protected String accountName;
    protected boolean cancelled = false;
    protected Uri contactUri, rawContactUri;
    protected boolean fromNumber = false;
    protected boolean fromAddList = false;
    protected boolean waitingForResult;
    protected Handler handler = new Handler();
    protected boolean scheduled = false;
    /**
     * Overwritten in onCreate with Ops.AddContactPopupTimeout seconds times 1000; for example, a
     * setting of 8 gives 8000 ms, and an absent setting gives 5000.
     */
    protected int timeoutMs = 5;
    
    private float getScaledDimension(int resDimension) {
    	// getDimension returns pixels while setTextSize(float) takes sp, so dividing by density
    	// undoes the scaling; for example, 24 px at density 1.5 gives 16.
    	float resFactor = getResources().getDisplayMetrics().density;
    	float scaledDimension = getResources().getDimension(resDimension);
    	scaledDimension = scaledDimension / resFactor;
    	return scaledDimension;
    }
    
    private void showContact(String number) {
        TextView numberView = (TextView) findViewById(R.id.number);
        TextView nameView = (TextView) findViewById(R.id.name);
        String formattedNumber = PhoneNumberUtils.formatNumber(number);
        numberView.setText(formattedNumber);
        nameView.setVisibility(View.GONE);

        numberView.setTextSize(getScaledDimension(R.dimen.large_text_size));
        
        contact = contactManager.findRow(number);
        if(contact != null) {
            // Marks the cached entry as already offered and saves it; onCreate will not take a
            // primary entry that carries this flag.
            contact.a2c = true;
            contactManager.saveRow(contact);

            String s = contact.displayName(false);
            // The name appears only when it is non-empty, and then the number shrinks to the
            // smaller text size.
            if(!TextUtils.isEmpty(s)) {
                nameView.setText(s);
                nameView.setVisibility(View.VISIBLE);
                
                numberView.setTextSize(getScaledDimension(R.dimen.text_size));
            }
        }
    }
        
    private void scheduleTimeout() {
        scheduled = true;
        // The number is captured now, so the runnable gets the number shown when the timer started
        // even if dismiss later moves on to another one.
        String finishingNumber = number;
        handler.postDelayed(new ContactFinishRunnable(this, finishingNumber), timeoutMs);
    }
    
    private void dismiss() {
        // Removes the current number from the PIM list and refreshes the notification before
        // deciding where to go next.
        contactManager.removePimEntry(number);
        contactManager.updateNotification(this, false);
        
        cancelled = false;
        waitingForResult = false;

        if(fromNumber)
            PictureController.navigate(this, com.talmelix.ecid.activity.ScreenAction.RETURN_TO_LAST_SCREEN);
        else {
            // Without a specific number, moves on to the first remaining PIM entry, but only if it
            // was among the incoming_numbers passed in; otherwise returns to the previous screen.
            number = contactManager.getPimEntry(0);
            if(number != null && incomingNumbers != null && Arrays.asList(incomingNumbers).contains(number)) {
                showContact(number);
                scheduleTimeout();
            } else {
                PictureController.navigate(this, com.talmelix.ecid.activity.ScreenAction.RETURN_TO_LAST_SCREEN);
            }
        }
    }
    
    protected void onRawContactPicked(int resultCode, Intent intent) {
    	// A null intent means the picker was cancelled. The merge continues only for result code 0
    	// with a known contact; otherwise nothing happens.
    	if(intent == null)
    		cancelled = true;
    	else if(resultCode != 0 || contact == null)
    		;
    	else {
    		rawContactUri = intent.getData();			        		
    		String tmp[] = ContactUtils.getAccountTypeAndName(this, rawContactUri);
    		this.accountType = tmp[0];
    		this.accountName = tmp[1];

    		// Accounts with no type, or a supported type, merge directly; otherwise the user picks
    		// an account first, and the reply returns as request 4.
    		if(this.accountType == null || ContactUtils.isSupportedAccount(this.accountType))
    			mergeIntoExistingContact();
    		else
    			startActivityForResult(new Intent(this, PickAccount.class), 4);
    	}					        		
    }
    
    protected void onContactPicked(Intent intent) {
    	if(intent == null)
    		cancelled = true;
    	else {
        	// The picked URI is handed to PickRawContact, whose reply returns as request 2.
        	contactUri = intent.getData();
	    	Intent i = new Intent(this, PickRawContact.class);
	    	i.setData(contactUri);
	    	startActivityForResult(i, 2);
    	}
    }
        
    protected void onAccountResult(int resultCode, Intent intent) {
		if(resolveAccount(resultCode, intent)) {
			mergeIntoExistingContact();
		}
    }

    @Override
    protected int[] getTextViewIds() {
    	return new int[] { R.id.text1 };
    }
    
    protected boolean resolveAccount(int resultCode, Intent intent) {
		boolean handled = false;
		// Both fields are cleared first, so a rejected result leaves no stale account behind.
		accountType = accountName = null;

		// Code 0 is accepted only with an "account" extra. -100 is accepted with no account,
		// leaving both fields null. Any other code is not handled.
		switch (resultCode) {
		case 0:
			Account account = (intent == null ? null : (Account) intent.getParcelableExtra("account"));
			if (account != null) {
    			accountType = account.type;
    			accountName = account.name;
    			handled = true;
    		}
			break;
		case -100:
			handled = true;
			break;
        }
		return handled;
	}

    protected void addToNewContact(int resultCode, Intent intent) {
			
		// When no account was resolved, nothing happens and the prompt stays open.
		if(!resolveAccount(resultCode, intent))
			return;
		
		Uri newUri = null;
		PropertySet store = PropertySet.getInstance();
		if(contact != null) {
			String acctType = accountType;
			String acctName = accountName;
			newUri =
					contact.insertContact(this, acctType, acctName);
			// A null URI leads to the CONTACTSFULL screen; in either case the code below still
			// returns or dismisses.
			if(newUri == null) {
				PictureController.navigate(this, ContactAction.CONTACTSFULL);
			} else {
				String appName = EcidLicenseState.getProductName(store, 0);
				// A product name of "USELOCALSTRING" means the app's own name resource is used
				// instead.
				if("USELOCALSTRING".equals(appName))
					appName = getString(R.string.app_name);
				String msg = getString(R.string.contact_added);
				msg = String.format(msg, appName, contact.displayName(false));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Intent.ACTION_EDIT, newUri));
			}
		}
		if(fromAddList)
			PictureController.navigate(this, com.talmelix.ecid.activity.ScreenAction.RETURN_TO_LAST_SCREEN);
		else
			dismiss();
    }

	protected void mergeIntoExistingContact() {
		// Needs a non-null contact; this is reached only through onRawContactPicked, which checks it,
		// directly or via request 4.
		Uri pictureUri = contact.upsertContact(this, rawContactUri, accountType, accountName);
		if(pictureUri == null) {
			PictureController.navigate(this, ContactAction.CONTACTSFULL);
		} else {
			String msg = getString(R.string.added_to_existing_contact);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			
			// Unless AddContactsAtEndOfCall is set, every PIM entry is dropped after a merge.
			if(!EcidLicenseState.isPrefSet(PropertySet.getInstance(), "AddContactsAtEndOfCall")) {
				contactManager.clearPim();
			}
			startActivity(new Intent(Intent.ACTION_EDIT, contactUri));
			
			if(fromAddList)
				PictureController.navigate(this, com.talmelix.ecid.activity.ScreenAction.RETURN_TO_LAST_SCREEN);
			else
				dismiss();
		}
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
        case 1:
        	onContactPicked(intent);
        	break;
        case 2:
        	onRawContactPicked(resultCode, intent);
        	break;
        case 3:
        	addToNewContact(resultCode, intent);
        	break;
        case 4:
        	onAccountResult(resultCode, intent);
        	break;
        case 5:
        	cancelled = true;
        	break;
        }

        // After any reply, an open prompt that was not cancelled has its PIM entry removed once.
        // dismiss already clears waitingForResult, so this block is skipped after it has run.
        if(waitingForResult && !cancelled) {
        	contactManager.removePimEntry(number);
        	contactManager.updateNotification(this, false);
            
            cancelled = false;
            waitingForResult = false;
        }        
    }

    @Override
    public void onClick(View v) {
    	cancelled = false;
    	scheduled = false;
    	int id = v.getId();
		// Pressing any button but settings, on a prompt for a specific number that equals the
		// primary add-contact number, clears that primary so it is not offered again.
		if(waitingForResult && id != R.id.changeSettingsLayout && fromNumber &&
				number.equals(contactManager.getPrimaryAddContacts()))
			contactManager.clearPrimaryAddContacts();
        switch(id) {
        case R.id.btnAdd:
        	startActivityForResult(new Intent(this, PickAccount.class), 3);
        	break;
        case R.id.btnCombine:
        	startActivityForResult(ContactUtils.createPickContactIntent(), 1);
        	break;
        case R.id.btnNo:
        	dismiss();
            break;
        case R.id.changeSettingsLayout:
		    PictureController.navigate(this, ScreenAction.RECEIVECALLSETTINGS);
        	break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		
    	// remove title
      	requestWindowFeature(Window.FEATURE_NO_TITLE);
       	// The title is removed before super.onCreate and before any content is set, which is when
       	// window features can still be changed.
       	setTitle("");
       	
        super.onCreate(savedInstanceState);
        
       	contactManager = EcidCache.getInstance(this);
        Intent intent = getIntent();
        fromAddList = intent.getBooleanExtra("fromaddlist", false);
        incomingNumbers = intent.getStringArrayExtra("incoming_numbers");
        number = intent.getStringExtra("number");
        if(number == null)
        	number = intent.getStringExtra("screen_review_extra");
        if(number != null)
        	fromNumber = true;
        else {        	
        	String primaryAdd = contactManager.getPrimaryAddContacts();
        	if(primaryAdd != null) {
        		contact = contactManager.findRow(primaryAdd);
        		// A primary entry already flagged as offered is skipped, leaving number null so
        		// the screen finishes.
        		if(contact != null && !contact.a2c) {
        			number = primaryAdd;
                	contactManager.clearPrimaryAddContacts();
        		}
        	}
        }
        if(number == null) {
            Log.w("D11_AddContact", "Failed to find a PIM number, exit");
            finish();
        } else {
        	timeoutMs = PropertySet.getInstance().getIntOr(
        			"Ops.AddContactPopupTimeout", 5) * 1000;
        	
        	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        	// The wake lock expires with the prompt timeout, so the screen is lit only that long
        	// and the lock releases itself.
        	PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
        			PowerManager.ACQUIRE_CAUSES_WAKEUP,
        			"wlPopupAddContacts");
        	wl.acquire(timeoutMs);
        	
        	setContentView(R.layout.d11_add_contact);
        
	        findViewById(R.id.btnAdd).setOnClickListener(this);
	        findViewById(R.id.btnCombine).setOnClickListener(this);
	        findViewById(R.id.btnNo).setOnClickListener(this);
	        findViewById(R.id.changeSettingsLayout).setOnClickListener(this);

	        waitingForResult = true;
	        showContact(number);

            // Only prompts without a specific number close themselves on the timeout.
            if(!fromNumber)
                scheduleTimeout();
	        if(!fromAddList) {
	            finishBelowTop(this);
	            PropertySet store = PropertySet.getInstance();
	            // With AddContactPromptType 0, the default, the PIM entry is removed as soon as
	            // the prompt is shown.
	            int type = EcidLicenseState.getPrefInt(store, "AddContactPromptType", 0);
	            if(type == 0)
	            	contactManager.removePimEntry(number);
	        }
        }
    }
    
    @Override
    protected void onDestroy() {
    	// When finishing, the notification is refreshed so it reflects the entries removed while
    	// this screen was open.
    	if(isFinishing()) {
        	EcidCache contactManager = EcidCache.getInstance(this);
    		contactManager.updateNotification(this, false);
    	}
    	super.onDestroy();
    }
}
