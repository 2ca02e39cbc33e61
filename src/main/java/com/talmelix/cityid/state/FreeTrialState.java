/*
 * Runs the free-trial period. It counts expiry notices in h.expireNotifications, holds the trial
 * end time in h.licenseExpireTime (seconds since the epoch, 0 when not started), and picks which
 * dialog to show. Any expireNotifications above 0 or a past licenseExpireTime counts as expired,
 * and inputs 40, 26 and 20 then route to the D19 dialog. Input 0 starts the trial clock, input 3
 * forces the expired path, and input 1 steps the notice counter until it reaches 10, after which
 * the trial is ended by moving to state 8 or 7. onEnter zeroes the counter and onExit sets it to
 * 10, the cap that input 1 checks.
 */
package com.talmelix.cityid.state;

import android.util.Log;

import com.talmelix.cityid.TalmelixBuild;
import com.talmelix.cityid.CityIdApplication;
import com.talmelix.cityid.CityIdComponent;
import com.talmelix.cityid.CityIdEvent;
import com.talmelix.cityid.CityIdLookup;
import com.talmelix.cityid.CityIdResponse;
import com.talmelix.cityid.activity.CityIdActivity;
import com.talmelix.cityid.activity.D02_DBReq_FreeTrial;
import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.D31_PurchaseConfirm;
import com.talmelix.cityid.activity.D54_ConfirmRemoval;
import com.talmelix.cityid.activity.D58_ConfirmStopTrial;
import com.talmelix.cityid.activity.D59_TrialStopped;
import com.talmelix.cityid.activity.D60_SubWithFtStop;
import com.talmelix.cityid.activity.D61_RemovingCityID;
import com.talmelix.cityid.activity.PlaceholderActivity;

import java.util.Calendar;

public class FreeTrialState extends StateHandler implements CityIdComponent{
	@Override
	int onEnter(HandsetState h) {
		// Initialize call counter
		h.callCounterThreshold = 5;
		// Zero notices means not expired; any positive value makes inputs 40, 26 and 20 take the
		// expired path.
		h.expireNotifications = 0;
		return 0;
	}
        
	@Override
	int onExit(HandsetState h) {

		// Clear call counter
		h.callCounterThreshold = 0;
		h.wakeOnCall = false;
		// 10 is the cap input 1 compares against, so the counter sits at its final value.
		h.expireNotifications = 10; // clear out counter



		return 0;
	}
	@Override
	boolean acceptsEvent(int event) {
		switch (event) {
		case 5:
		case 7:
		case 8:
		case 9:
		case 10:
		case 13:
		case 21:
		case 22:
		case 23:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 39:
			return true;
		default:
			return false;
		}
	}

	@Override
	public int handle(HandsetState h, CityIdEvent evt, CityIdResponse rsp) {

		// Current time in whole seconds, the same unit as h.licenseExpireTime.
		long now = Calendar.getInstance().getTimeInMillis()/1000;

		switch (evt.input) {

		default:
			break;

		case 40:
        {
            // An event from D31 that the user did not launch is answered with the placeholder
            // before any expiry check.
            if (  !h.userLaunched && (evt.activity instanceof D31_PurchaseConfirm)){
                rsp.activityClass = PlaceholderActivity.class;
                break;
            }
 
            if ( h.expireNotifications > 0  || (h.licenseExpireTime > 0 && now >= h.licenseExpireTime)) {
                rsp.price = CityIdApplication.getLicensePrice();
                rsp.activityClass = D19_CityIDFreeTrialExpire.class;
            } else {
                rsp.activityClass = D20_Landing.class;
            }
        }   break;

        case 26:
            {
                // Not expired means no notices yet and either no end time set (<= 0) or an end
                // time still in the future.
                if ( h.expireNotifications <= 0 && (h.licenseExpireTime <= 0 || h.licenseExpireTime > now)) {
                    // Check for DB. If DB not present show D02 else show D20.
                    CityIdLookup mCityIdLookup = new CityIdLookup(h.getContext());
                    // The landing screen needs the database; the lookup is closed on both outcomes
                    // before leaving the branch.
                    if ( mCityIdLookup.openDatabase() ) {
                        rsp.activityClass = D20_Landing.class;
                    } else {
                        rsp.activityClass = D02_DBReq_FreeTrial.class;
                    }
                    mCityIdLookup.close();
                    break;
                }
                rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                rsp.remindMeLater = false;
                rsp.price = CityIdApplication.getLicensePrice();
            }   break;

        case 3:
            // Set counter for free trial
            h.expireNotifications = 1;
            h.licenseExpireTime = 0;
            h.callCounterThreshold = 0;
            h.wakeOnCall = true;
            rsp.remindMeLater = true;
            rsp.price = CityIdApplication.getLicensePrice();

            rsp.activityClass = D19_CityIDFreeTrialExpire.class;
            h.dirty = true;
            break;
            
        case 18:
            {
                rsp.activityClass = PlaceholderActivity.class;

            }   break;

        case 19:
                  // Unsubscribe or Purchase available in D60
       		if(h.licenseExpireTime > 0 ) {
       			long tm = (h.licenseExpireTime - now);                
       			if ( tm <= 0 ) {
       				rsp.days = 0;
       			} else {
       				// If expiryCutoff gives a positive value, the end time is moved to now plus
       				// that value and saved at once through saveState; otherwise the original
       				// remainder is used for the day count.
       				long tm1 = HandsetState.expiryCutoff(tm);
    				if ( tm1 > 0 ) {
    					// Adjust license expire time to the carrier cutoff
    					h.licenseExpireTime = now + tm1;
    					h.saveState();
                        Log.d("FreeHandState","Adjust License expire time to carrier defined value -" + h.toString());
    				}
                    if ( tm1 <= 0) tm1 = tm;
                    // Whole days rounded up and never below 1: tm1 = 3 * 86400 + 1 gives 3 with a
                    // remainder of 1, so 4 days; tm1 = 7200 gives 0 and is raised to 1.
                    rsp.days = (int) (tm1 / (long)(24*60*60));
                    // Round up a partial day
                    if ( tm1%(24*3600) > 0 ) rsp.days++;
                    if (rsp.days < 1) rsp.days = 1; // for hours do not show zero
       			}
       		} else {
       			rsp.days = h.wakeOnCall ? 0 : CityIdApplication.getTrialLength();
       		}

       		rsp.activityClass = D60_SubWithFtStop.class;


       		rsp.price = CityIdApplication.getLicensePrice();
       		break;

        case 15:
       			// Stop Sub
       			if ( evt.activity != null ) {
       				if ( evt.activity instanceof D58_ConfirmStopTrial ) {
       					rsp.activityClass = D59_TrialStopped.class;
       					h.notifyCode = 5158;
       				} else if (evt.activity instanceof D54_ConfirmRemoval) {
       					rsp.activityClass = D61_RemovingCityID.class;
       					h.notifyCode = 5159;
       				}
       			} else {
       				rsp.activityClass = PlaceholderActivity.class;
       			}
       			h.setState(7);
       			h.dirty = true;
       			break;

        case 17:
            // A decline from the D19 dialog ends the trial: state 8 in blind trial mode, otherwise
            // state 7 with notify code 5150.
            if (evt.activity instanceof D19_CityIDFreeTrialExpire) {
                if (h.userLaunched) {}
                if (CityIdApplication.isBlindTrialMode()) {
                    h.setState(8);
                } else {
                    h.notifyCode = 5150;
                    h.setState(7);
                }
                h.dirty = true;
                rsp.activityClass = PlaceholderActivity.class;
                break;
            }
            rsp.activityClass = PlaceholderActivity.class;
            break;

            case 20:
                {
                    // A positive counter means the expiry was already handled, so only the
                    // placeholder is shown.
                    if (h.expireNotifications > 0) {
                        // Already processed..
                        rsp.activityClass = PlaceholderActivity.class;
                        break;
                    }

                    if (h.userLaunched) {
                        rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                        rsp.remindMeLater = false;
                        rsp.price = CityIdApplication.getLicensePrice();
                    } else {
                        rsp.activityClass = PlaceholderActivity.class;
                    }
                }       
                break;
                        
        case 1:
            {
                boolean blind_trial_mode = CityIdApplication.isBlindTrialMode();
                // While below the cap, each input 1 adds one notice; the counter reaching 10 on a
                // later event ends the trial in the else branch.
                if ( h.expireNotifications < 10) {
                	h.expireNotifications++;
                	boolean sendToTryBuyPage = true;
                	String model = TalmelixBuild.CAR + "." + TalmelixBuild.MAN + "." + TalmelixBuild.MOD;
                	String lastnum = CityIdApplication.getSubscriberId2();
                	// Change to D19 for ATT as a special case.
                	if (TalmelixBuild.CAR.equalsIgnoreCase("ATT")) {
                		rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                		rsp.price = CityIdApplication.getLicensePrice();
                		sendToTryBuyPage = (h.expireNotifications < 10) ? true : false;
                		rsp.remindMeLater = sendToTryBuyPage;
                	}else if(lastnum != null && !lastnum.isEmpty() && (model.equalsIgnoreCase("USC.ALC.988") || model.equalsIgnoreCase("USC.ALC.ADR3035US") 
                			|| model.equalsIgnoreCase("USC.ALC.ADR3045US") || model.equalsIgnoreCase("USC.SAM.R530")
                			|| model.equalsIgnoreCase("USC.MOT.XT901") || model.equalsIgnoreCase("USC.ZTE.N850L") || model.equalsIgnoreCase("USC.SAM.R950") 
                			||model.equalsIgnoreCase("USC.SAM.R830"))) {
                		try {
                    		// Parses the last character of the subscriber id; a non-digit throws
                    		// NumberFormatException and falls to the catch below.
                    		int number = Integer.valueOf(lastnum.trim().substring(lastnum.length()-1, lastnum.length()));
                    		// An even final digit shows D19 on every notice; an odd one follows
                    		// the same every-third schedule as the default branch.
                    		if( (number % 2 == 0)){                         		 
    	                    	 sendToTryBuyPage = true;
    	                    	 rsp.activityClass = D19_CityIDFreeTrialExpire.class;
    	                    	 rsp.price = CityIdApplication.getLicensePrice();
    	                    	 rsp.remindMeLater = (h.expireNotifications <= 6) ? true : false;
                        	 } else {
                        		 if (((h.expireNotifications-1) % 3)!=0 && h.expireNotifications <= 6 ) {
                        			 rsp.activityClass = PlaceholderActivity.class;
                        		 } else {
    	                        	rsp.activityClass = D19_CityIDFreeTrialExpire.class;
    	                        	rsp.price = CityIdApplication.getLicensePrice();
    	                        	rsp.remindMeLater = (h.expireNotifications <= 6) ? true : false;
                        		 }
                        	 }
                		} catch (NumberFormatException nfe) {
                			// An unparseable id always shows D19, with remind-me-later through the
                			// sixth notice.
                			rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                			rsp.price = CityIdApplication.getLicensePrice();
                			sendToTryBuyPage = (h.expireNotifications <= 6) ? true : false;
                			rsp.remindMeLater = sendToTryBuyPage;
                		}
                	} else {
                		// D19 is shown on notices 1, 4, 7, 8, 9 and 10: for n = 2, (n - 1) % 3 is
                		// 1 and n <= 6, so the placeholder; for n = 4 the remainder is 0, so D19.
                		// From the seventh notice on, every notice shows D19 without
                		// remind-me-later.
                		if (((h.expireNotifications-1) % 3)!=0 && h.expireNotifications <= 6 ) {
                    	   rsp.activityClass = PlaceholderActivity.class;
                    	} else {
                    	   rsp.activityClass = D19_CityIDFreeTrialExpire.class;
                    	   rsp.price = CityIdApplication.getLicensePrice();
                    	   sendToTryBuyPage = (h.expireNotifications <= 6) ? true : false;
                    	   rsp.remindMeLater = sendToTryBuyPage;
                    	}
                	}
                } else {
                    
                    // Look at the existing activity
                    if (CityIdActivity.current instanceof D19_CityIDFreeTrialExpire) {
                        // A D19 dialog still on screen is closed before the state change.
                        CityIdActivity.current.finish();
                    }

                    // Proceed with disabling
                    if (blind_trial_mode) {
                    	h.setState(8);
                    } else {
                    	h.notifyCode = 5150;
                    	h.setState(7);
                    }
                    rsp.activityClass = PlaceholderActivity.class;
                }
                // Set on both paths, counting or disabling.
                h.dirty = true;
            }   break;

        case 0:
            {
                int trialDays = CityIdApplication.getTrialLength();
                h.callCounterThreshold = 0;
                // Start the trial clock if it is not running yet
                if ( h.licenseExpireTime <= 0 ) {
                    h.licenseExpireTime = now + trialDays * 24 * 3600;
                }
                rsp.days = trialDays;
                rsp.price = CityIdApplication.getLicensePrice();
                rsp.activityClass = PlaceholderActivity.class;
                h.dirty = true;
            }   break;
        }

        return 0;
	}
}
