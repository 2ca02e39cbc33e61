/*
 * Parses an admin text message of the form <handset id>(Msg #TTVVCC), turns its two-digit command
 * into a handset state event, and acts on the result. onHandleIntent reads the "message" extra and
 * splits it into handset id, type, version and command. It calls sendLicenseRequest, which starts
 * LicenseRequestService with the current sku and license id, whenever the message is malformed,
 * has a type or version other than "01", or carries an unknown command. A recognized command goes
 * to HandsetState.sendEventWithMdn. A returned activity is posted as a notification, and while
 * CityIdApplication counts open activities some events also open a screen directly.
 */
package com.talmelix.cityid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.talmelix.cityid.activity.D19_CityIDFreeTrialExpire;
import com.talmelix.cityid.activity.D20_Landing;
import com.talmelix.cityid.activity.PlaceholderActivity;
import com.talmelix.cityid.state.HandsetState;
import com.talmelix.ecid.R;

public class AdminMessageService extends IntentService implements CityIdComponent {

    public AdminMessageService() {
        super("AdminMessageService");
    }

    /**
     * Packs the request into a LicenseRequestParams under extra key "1"; operation is always 127 here,
     * and for sku 42 the sku becomes "1-42".
     */
    protected void sendLicenseRequest(int sku, int licenseID) {
        Intent intent = new Intent(this,LicenseRequestService.class);
        LicenseRequestParams params = new LicenseRequestParams();
        params.operation = 127;
        params.sku = "1-" + sku;
        params.licenseId = licenseID;
        intent.putExtra("1",params);
        startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = intent.getStringExtra("message");
        if (message == null) {
            Log.e("AdminMessageService", "Intent contained no message, discard");
        } else {
            String handsetId = null, type = null, version = null, command = null;
            HandsetState handsetState = CityIdApplication.getHandsetStatus();
            // The state is read once, before the event is sent, so the later checks on cityIDState
            // see the value from before the command took effect.
            int cityIDState = handsetState.state;
            // Message format: <handset id>(Msg #TTVVCC...) with TT = type, VV = version, CC = command
            int offset = "(Msg #".length();
            // Tries the spaced marker first and then "(Msg#", keeping offset equal to the length
            // of whichever marker matched so idx can later be moved past it.
            int idx = message.indexOf("(Msg #");
            if (idx < 0) {
                offset = "(Msg#".length();
                idx = message.indexOf("(Msg#");
            }
            if (idx >= 0) {

                // ATT messages may carry a BREW prefix before the handset id
                int brewOffset = 0;
                // The prefix search only runs when CAR is "att"; CAR stays "" until
                // TalmelixBuild.initalize has read the platform configuration. When the prefix is
                // found, the handset id starts after it instead of at position 0.
                if (TalmelixBuild.CAR.equalsIgnoreCase("att")){
                    int brewIdx = message.indexOf("//BREW:0x0109f7ea:");
                    if (brewIdx >= 0){
                        brewOffset= brewIdx + "//BREW:0x0109f7ea:".length();
                    }
                }

                // A marker at position 0 gives an empty handset id rather than null, so such a
                // message still passes the format check below.
                if (idx > 0)
                    handsetId = message.substring(brewOffset,idx);
                else
                    handsetId = "";
                // Example: "5551234(Msg #010102)" finds the marker at 7, gives handset id
                // "5551234", and moves idx to 13; the ')' at 19 leaves 6 characters, which split
                // into type "01", version "01" and command "02".
                idx += offset;

                if (message.length() >= idx) {
                    offset = message.indexOf(")", idx);
                    if (offset >= 0) {
                        offset -= idx;
                        // At least six characters must lie between the marker and the first ')';
                        // any characters after the first six are ignored.
                        if (offset >= 6) {
                            type = message.substring(idx, idx+2);
                            version = message.substring(idx+2, idx+4);
                            command = message.substring(idx+4,idx+6);
                        } // else message too short, leave command as null
                    } // else offset == -1 so ')' not found, leave command as null
                } // else message ends before command, leave command as null
            }

            if (handsetId == null || type == null || version == null || command == null) {
                //message format is invalid, send license request with no command
                sendLicenseRequest(handsetState.sku,handsetState.licenseId);
            } else if (!type.equals("01")) {
                sendLicenseRequest(handsetState.sku,handsetState.licenseId);
            } else if (!version.equals("01")) {
                sendLicenseRequest(handsetState.sku,handsetState.licenseId);
            } else {
                offset = -1;
                try {
                    // Integer.decode reads a leading zero as octal, so "01" to "07" decode to
                    // their plain values, while "08", "09" or non-numeric text throw and leave
                    // offset at -1.
                    offset = Integer.decode(command);
                } catch (Exception e) {
                }
                // Map the admin command code to an event id
                switch (offset) {
                    case 1:
                        offset = 7;
                        break;
                    case 2:
                        offset = 8;
                        break;
                    case 3:
                        offset = 5;
                        break;
                    case 4:
                        offset = 10;
                        break;
                    case 5:
                        offset = 9;
                        break;
                    case 6:
                        offset = 6;
                        break;
                    default:
                        offset = -1;
                }
                // Unknown command numbers and decode failures both arrive here as -1 and get the
                // same license request as a malformed message.
                if (offset < 0) {
                    Log.w("AdminMessageService","Admin message contains unknown command ID \"" + command + "\", discard");
                    sendLicenseRequest(handsetState.sku,handsetState.licenseId);
                } else {
                    CityIdResponse r;
                    r = handsetState.sendEventWithMdn(offset, 3, handsetId);
                    // A null class and PlaceholderActivity both mean the response has no screen,
                    // so no notification is posted.
                    if (r.activityClass != null && r.activityClass != PlaceholderActivity.class) {
                        PendingIntent pi;
                        Intent i = new Intent(this,r.activityClass);
                        i.putExtra("1",r);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code
                        // 0, and notify id 0 replaces the previous notification, so only the
                        // latest admin message stays visible.
                        pi = PendingIntent.getActivity(this,0,i,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_ONE_SHOT);
                        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                        // r.message must not be null; "Trial ended" gives the ticker "City ID -
                        // Trial ended", and an empty message gives "City ID".
                        String tickerText = r.message.length() > 0 ? "City ID - " + r.message : "City ID";
                        String title =getString(R.string.notification_title);
                        Notification n = new Notification(R.drawable.cityid_notify,tickerText,System.currentTimeMillis());
                        n.setLatestEventInfo(this,title,r.message,pi);
                        nm.notify(0,n);
                    }

                    // Screens only open directly while CityIdApplication.activityCount is above
                    // zero; otherwise the notification is the only visible result.
                    if (CityIdApplication.activityCount > 0) {
                        // Event 8, from command 02, reuses the response for D19 with
                        // remind-me-later turned off and the current license price filled in.
                        if (offset == 8) {
                            r.activityClass = D19_CityIDFreeTrialExpire.class;
                            r.remindMeLater = false;
                            r.price = CityIdApplication.getLicensePrice();
                            Intent i = new Intent(this,D19_CityIDFreeTrialExpire.class);
                            i.putExtra("1",r);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                        // Events 5 and 7, from commands 03 and 01, open D20_Landing only if the
                        // state read at the start was between 5 and 8 inclusive.
                        if ((offset == 5 || offset == 7) && cityIDState >= 5 && cityIDState <= 8) {
                            Intent i = new Intent(this,D20_Landing.class);
                            i.putExtra("1",r);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                }
            }
        }
    }
}
