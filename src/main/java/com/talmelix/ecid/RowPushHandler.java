/*
 * Applies one caller-ID row push, taken either from a TLV packet (applyTlv) or from a text message
 * (applyText), to the cached row it names. Both paths fill the instance fields and call
 * updateCache. updateCache validates the fields, builds or reuses a CallerIdEntry and starts a
 * CallerIdSyncRunnable on a low-priority thread. While that thread runs, the calling thread may
 * fetch a picture over a HIPRI connection with fetchPicture. It then stores the picture id or
 * flags a name-cache sync, and sends the pending lookup result. A static token map shared by all
 * instances stops the same packet token from being applied twice.
 */
package com.talmelix.ecid;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.talmelix.network.DnsLookup;
import com.talmelix.network.HttpSocketClient;
import com.talmelix.network.Ipv4Subnet;
import com.talmelix.network.MobileHipriConnectionManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class RowPushHandler implements Constants {
   /**
    * Maps each token to a Boolean: true when the token is first seen, set to false by the next
    * completed updateCache pass, and removed by the pass after that. Its own monitor guards every
    * access.
    */
   protected static HashMap inProgress;
   String ipAddress = null;
   int cacheRow = 0;
   String pictureUrl = null;
   int port = 0;
   String name = null;
   String firstName = null;
   String lastName = null;
   String businessName = null;
   String token = null;
   /**
    * Index into the Ops.Servers property list; stays -1 until a packet carries a server address.
    */
   int subnetIndex = -1;
   String oldValue = null;
   String newValue = null;
   String phone = null;
   boolean inNetwork = false;
   /**
    * Set by applyText so that updateCache keeps the names already stored in the row.
    */
   boolean parsedFromText = false;

   static {
      HashMap map = new HashMap();
      inProgress = map;
   }

   boolean isValid() {
      // The phone is reduced to its network portion before the checks, and that reduced form is
      // what gets cached.
      String networkPortion = PhoneNumberUtils.extractNetworkPortion(this.phone);
      this.phone = networkPortion;
      boolean idValid;
      // newValue may be null; otherwise it must be exactly 8 hex characters, so "1A2B3C4D" passes
      // and "1A2B3C" fails.
      if(this.newValue != null && (this.newValue.length() != 8 || !EcidUtils.isHex(this.newValue))) {
         idValid = false;
      } else {
         idValid = true;
      }

      boolean rowValid;
      // Rows 0 to 200 are accepted; 200 is also what 0xFFF and "FFF" map to.
      if(this.cacheRow >= 0 && this.cacheRow <= 200) {
         rowValid = idValid;
      } else {
         rowValid = false;
      }

      boolean valid;
      // The push is valid only when the phone, the row and the identity checks all pass.
      if(EcidUtils.isTenDigits(this.phone)) {
         valid = rowValid;
      } else {
         valid = false;
      }

      return valid;
   }

   void applyTlv(Context context, TlvPacket packet) {
      // When a packet carries a token that is already in the map, processing stops here. Packets
      // without a token are never treated as duplicates.
      TaggedByteArray tokenTag = (TaggedByteArray)packet.container.findByType(3);
      if(tokenTag != null) {
         this.token = tokenTag.getStringValue();
         synchronized(inProgress) {
            if(inProgress.containsKey(this.token)) {
               return;
            }

            inProgress.put(this.token, new Boolean(true));
         }
      }

      TTPhoneAndRow phoneAndRow = (TTPhoneAndRow)packet.container.findByType(7);
      if(phoneAndRow != null) {
         this.cacheRow = phoneAndRow.m_cacheRow;
         // Row 0xFFF selects row 200
         if(this.cacheRow == 4095) {
            this.cacheRow = 200;
         }

         this.phone = phoneAndRow.m_phone;
         this.inNetwork = (phoneAndRow.m_flags & 1) != 0;
      }

      TTServerAddressIpv4 serverAddress = (TTServerAddressIpv4)packet.container.findByType(4);
      if(serverAddress != null) {
         this.subnetIndex = serverAddress.m_subnetIndex;
         // The leading character of the address string is dropped before it is stored.
         this.ipAddress = serverAddress.getAddress().toString().substring(1);
         this.port = serverAddress.m_port;
      }

      TTCacheIdentity identity = (TTCacheIdentity)packet.container.findByType(6);
      if(identity != null) {
         this.newValue = identity.m_newValue;
         this.oldValue = identity.m_oldValue;
      }

      TaggedByteArray pictureTag = (TaggedByteArray)packet.container.findByType(12);
      if(pictureTag != null) {
         // The picture tag's bytes are hex-encoded, and that string later names the saved image
         // and becomes the row's picture id.
         this.pictureUrl = EcidUtils.toHex(pictureTag.m_value);
      }

      this.name = packet.container.getStringValueOf(8);
      this.firstName = packet.container.getStringValueOf(9);
      this.lastName = packet.container.getStringValueOf(10);
      this.businessName = packet.container.getStringValueOf(11);
      App.parsedTime = System.currentTimeMillis();
      updateCache(context);
   }

   void updateCache(Context context) {
      if (isValid()) {
         CallerIdEntry cacheEntry = EcidCache.getInstance(context).getRow(cacheRow);
         // An existing row is reused only when it holds the same phone; otherwise a fresh entry
         // replaces it.
         if (cacheEntry != null && !cacheEntry.phoneNumber.equals(phone)) {
            cacheEntry = null;
         }
         if (cacheEntry == null) {
            cacheEntry = new CallerIdEntry();
         }
         cacheEntry.phoneNumber = phone;
         cacheEntry.inNetwork = inNetwork;
         cacheEntry.rowNumber = cacheRow;

         // Text pushes carry no names, so the stored names are kept.
         if (!parsedFromText) {
            cacheEntry.businessName = businessName;
            cacheEntry.firstName = firstName;
            cacheEntry.lastName = lastName;
            cacheEntry.name = name;
         }

         // A picture is fetched only when the packet had a token; hasPicture only says whether a
         // picture id came with the push.
         boolean needsPictureFetch = !hasNoToken();
         boolean hasPicture = pictureUrl != null;

         // The name sync runs on a priority-1 thread while this thread fetches the picture, and
         // join waits for both to finish. If join throws, the method returns before the picture
         // result and token ageing are handled.
         CallerIdSyncRunnable nameThread = new CallerIdSyncRunnable(this, hasPicture, context, cacheEntry);

         Thread nameThr = new Thread(nameThread);
         nameThr.setPriority(1);
         nameThr.start();

         String pictureId = null;
         if (needsPictureFetch) {
            pictureId = fetchPicture();
         }

         try {
            nameThr.join();
         } catch (Exception e) {
            return;
         }

         // On a successful fetch, the picture id is saved on the row found by phone. On a failed
         // fetch, State.NameCacheSyncNeeded is set to 1 instead.
         if (hasPicture) {
            boolean syncNeeded = false;
            if (pictureId != null) {
               EcidCache ec = EcidCache.getInstance(context);
               CallerIdEntry cer = ec.findRow(phone);
               if (cer == null) {
                  Log.w("RowPushHandler", "This should never happen! No cache entry after row push " + phone);
                  cer = new CallerIdEntry();
                  cer.phoneNumber = phone;
               }
               cer.pictureId = pictureId;
               ec.saveRow(cer);
               App.xmlUpdateTime = System.currentTimeMillis();
            } else {
               syncNeeded = true;
            }
            PropertySet propertySet = PropertySet.getInstance();
            synchronized(propertySet) {
               if (syncNeeded) {
                  propertySet.setInt("State.NameCacheSyncNeeded", 1);
               }
               propertySet.hasKey("State.NCSyncPreset");
            }
         }
         App.logTimings();
         CallerIdLookupAsync.sendPendingResult(context, phone);
         // Drop tokens not seen since the last pass and mark the rest for the next one
         synchronized(inProgress) {
            ArrayList<String> toClean = new ArrayList<>();
            // For example, a token stored as true is set to false by the first later pass and
            // removed by the second. Ageing runs only for valid pushes that reach this point.
            for (String token : (Set<String>) inProgress.keySet()) {
               Boolean isInProg = (Boolean) inProgress.get(token);
               if (!isInProg.booleanValue()) {
                  toClean.add(token);
               } else {
                  inProgress.put(token, new Boolean(false));
               }
            }
            for(String cleanToken : toClean) {
               inProgress.remove(cleanToken);
            }
         }
      }
   }

   void applyText(Context context, String messageBody) {
      // parseFields splits the body; fewer than five fields leaves everything unchanged.
      String[] parts = ECIDMessageService.parseFields(messageBody, "09");

      // Expect at least: row, phone, flags, old value, new value
      if (parts != null && parts.length >= 5) {
         // "FFF" selects row 200
         if (parts[0].equalsIgnoreCase("FFF")) {
            cacheRow = 200;
         } else {
            // The row is parsed as hex, so "C8" gives 200 and unparsable text gives -1, which then
            // fails isValid.
            cacheRow = EcidUtils.parseIntOrDefault(parts[0], 16, -1);
         }

         phone = parts[1];
         // Only a decimal flags value of 1 marks the number as in-network; bad text falls back to
         // 0.
         inNetwork = (EcidUtils.parseIntOrDefault(parts[2], 10, 0) == 1);

         oldValue = parts[3];
         newValue = parts[4];

         App.parsedTime = System.currentTimeMillis();

         // Text pushes carry no name fields, so cached names are kept
         parsedFromText = true;
         updateCache(context);
      }
   }

   boolean hasNoToken() {
      return this.token == null;
   }

   /**
    * Builds an MD5-based hex hash from the token bytes and the hex key in Private.st.ha, resolves
    * the server, and opens a HIPRI connection with a 10-second wait. It then requests
    * "/token?a=hash" and saves the response body under pictureUrl. It returns pictureUrl only when
    * saveImage returns 0; every failure, including a thrown exception, yields null.
    */
   String fetchPicture() {
      String result = null;
      try {
         HttpSocketClient client = new HttpSocketClient();
         String hash = EcidUtils.toHex(EcidUtils.md5Digest(this.token.getBytes(), EcidUtils.hexToBytes(PropertySet.getInstance().getString("Private.st.ha"))));
         InetAddress address = this.resolveServerAddress();
         if(address != null) {
            Log.d("RowPushHandler", "==========replyAddr is " + address + "===========");
            MobileHipriConnectionManager manager = MobileHipriConnectionManager.getInstance((Context)null);
            if(manager == null) {
               Log.e("RowPushHandler", "Could not get MobileHipriConnectionManager");
            } else {
               DnsLookup connection = manager.newConnection(new InetAddress[]{address}, "RowPushHandler");
               if(connection.waitFor(10000L)) {
                  String path = "/" + this.token + "?a=" + hash;
                  // The connection is released whether the request completes or fails, and after a
                  // failed wait.
                  try {
                     client.fetch(address, this.port, path);
                  } finally {
                     manager.release(connection);
                  }
                  // The image is saved only when the push named a picture and the response had a
                  // body.
                  if(!TextUtils.isEmpty(this.pictureUrl) && client.body != null) {
                     byte[] body = client.body;
                     if(body != null) {
                        String contentType = client.getHeader("Content-Type");
                        if(PictureStore.saveImage(this.pictureUrl, body, contentType) == 0) {
                           result = this.pictureUrl;
                        }
                     }
                  }
               } else {
                  manager.release(connection);
                  Log.d("RowPushHandler", "getPicture: Could not obtain HIPRI connection");
               }
            }
         }
      } catch (Exception e) {
         Log.w("RowPushHandler", "getPicture", e);
      }

      return result;
   }

   InetAddress resolveServerAddress() {
      // An empty or missing server entry for this subnet index makes the address null and skips
      // the fetch.
      String serverSpec = PropertySet.getInstance().getString("Ops.Servers[" + this.subnetIndex + "]");
      InetAddress address;
      if(TextUtils.isEmpty(serverSpec)) {
         address = null;
      } else {
         Ipv4Subnet subnet = new Ipv4Subnet();
         Ipv4Subnet host = new Ipv4Subnet();
         // When both parse, the pushed host address is combined with the CIDR server entry;
         // otherwise the host is converted as it stands.
         if(host.parseAddress(this.ipAddress) && subnet.parseCidr(serverSpec)) {
            host.combine(subnet);
         }

         address = host.toInetAddress();
      }

      return address;
   }
}
