/*
 * Sends a single HTTPS reset request to the license server, identified by phone number, IMSI, IMEI
 * and handset make and model. The server URL comes from the same LICENSE_URL setting and carrier
 * fallback as the license request service. The outcome is only logged: status is set to -18 for a
 * non-200 reply or -1 for an exception, but nothing reads it.
 */
package com.talmelix.cityid;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LicenseResetService extends IntentService implements CityIdComponent {
   public LicenseResetService() {
      super("LicenseResetService");

   }
   
   @Override
   protected void onHandleIntent(Intent intent) {
      int              status = 0, code;
      
      try {
         String val = CityIdApplication.getAppString("LICENSE_URL");
         
         // An empty LICENSE_URL falls back to the carrier server named by TalmelixBuild.CAR.
         if (val.length() <= 0) {//default
            val = CarrierServer.valueOf(TalmelixBuild.CAR.toUpperCase()).getServerUrl();
         }

         URL server_url = new URL(val);
         HttpsURLConnection customConnection = (HttpsURLConnection) server_url
				.openConnection();
      
         customConnection.setRequestProperty("Phone-Number", 
               CityIdApplication.getPhoneNumber());
         customConnection.setRequestProperty("IMSI", 
               CityIdApplication.getSubscriberId2());
         customConnection.setRequestProperty("IMEI", 
               CityIdApplication.getDeviceId2());
         // The Reset header carries the phone number itself rather than a flag value.
         customConnection.setRequestProperty("Reset", 
               CityIdApplication.getPhoneNumber());
         customConnection.setRequestProperty("Handset-OEM", 
               TalmelixBuild.MAN);
         customConnection.setRequestProperty("Handset-Model", 
               TalmelixBuild.MOD);
         
         // getResponseCode sends the request, so every header must be set before this call.
         code = customConnection.getResponseCode();
         
         if (code != 200) {
            Log.e("LicenseResetService", "Request failed, server returned non-success code " + code);
   
            status = -18;
         }  
      } catch (Exception e) {
         Log.e("LicenseResetService", "Request failed - " + e.toString());
         status = -1;
      }
      
      return;   
   }
}
