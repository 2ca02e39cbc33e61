/*
 * Syncs the local caller-ID cache and the friends-and-family (FnF) number list with the server.
 * writeBody sends the stored cache id, a checksum for each occupied row from 0 to 199 (with its
 * picture id when set) and a checksum of the FnF list. From a Status reply with result "0",
 * handleChildElement hands the first CacheSyncResponse to handleCacheSyncResponse. That method
 * applies its row deletes, row updates and FnF list replacement in order, stores the new cache id
 * and syncs pictures. When the intent supplied numbers and a sync time, finishSync then updates
 * contact flags and prompts to add contacts.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.CallerIdLookupAsync;
import com.talmelix.ecid.ContactActions;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PropertySet;
import com.talmelix.ecid.ReminderState;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class NameCacheSyncJob extends RequestJob {
	/**
	 * Both come from intent extras, with syncTime defaulting to -1; finishSync runs only when
	 * numbers is non-null and syncTime is not -1.
	 */
	protected String[] numbers;
	protected long syncTime;
	protected boolean responded = false;		// true if we got a Status response
	
	public NameCacheSyncJob(Context ctx) {
		super(ctx);
		
		urlTemplate = "UPDATECACHE";
		sequenceId = "Default Sequential Job";
		conversationModeByDefault = false;
		needsAuthToken = true;
	}
	
	/**
	 * Accepts row ids 0 to 200 inclusive: "5" clears row 5, while "201", "-1" or a non-number
	 * returns -8.
	 */
	private int deleteCacheRow(Element e, EcidCache cache) {
		String cacheRowStr = e.getAttribute("id");
		try {
			int cacheRow = Integer.parseInt(cacheRowStr);
			if (cacheRow >= 0 && cacheRow < 201) {
				cache.clearRow(cacheRow);
				return 0;
			}
		} catch (Exception ex) {
			// Let code below handle error case
		}
		return -8;
	}
	
	/**
	 * Overwrites the existing row entry, or a new one, with the reply's child texts; any exception
	 * while parsing or reading the children is caught and gives -8.
	 */
	private int updateCacheRow(Element e, EcidCache cache) {
		String cacheRowStr = e.getAttribute("id");
		try {
			int cacheRow = Integer.parseInt(cacheRowStr);
			if (cacheRow >= 0 && cacheRow < 201) {
				CallerIdEntry entry = cache.getRow(cacheRow);
				if (entry == null) { entry = new CallerIdEntry(); }
				entry.rowNumber = cacheRow;
				entry.phoneNumber = EcidUtils.getChildText(e, "number");
				// the pictureId is kept as lower case hex
				entry.pictureId = EcidUtils.getChildText(e, "pictureId").toLowerCase();
				entry.name = EcidUtils.getChildText(e, "name");
				entry.firstName = EcidUtils.getChildText(e, "firstName");
				entry.lastName = EcidUtils.getChildText(e, "lastName");
				entry.businessName = EcidUtils.getChildText(e, "business");
				String inNetwork = EcidUtils.getChildText(e, "in-network");
				// Only the exact text "true" sets inNetwork; "TRUE" or an empty value gives false.
				entry.inNetwork = (!TextUtils.isEmpty(inNetwork) && "true".equals(inNetwork)) ? true : false;
				// A row without a phone number is not saved and returns -8; for a saved row, empty
				// optional fields are stored as null.
				if (!TextUtils.isEmpty(entry.phoneNumber)) {
					entry.pictureId = TextUtils.isEmpty(entry.pictureId) ? null : entry.pictureId;
					entry.name = TextUtils.isEmpty(entry.name) ? null : entry.name;
					entry.firstName = TextUtils.isEmpty(entry.firstName) ? null : entry.firstName;
					entry.lastName = TextUtils.isEmpty(entry.lastName) ? null : entry.lastName;
					entry.businessName = TextUtils.isEmpty(entry.businessName) ? null : entry.businessName;
					cache.saveRow(entry);
					return 0;
				}
			}
		} catch (Exception ex) {
			// Let code below handle error case
		}
		return -8;
	}
	
	private int updateFnFCache(Element e, EcidCache cache) {
		int fnfSize = -1;
		try {
			// A missing or unparsable size leaves fnfSize at -1, which the range check below
			// rejects.
			fnfSize = Integer.parseInt(e.getAttribute("size"));
		} catch (Exception ex) {
			Log.d("NameCacheSyncJob", "UpdateFnFCache element has bad size attribute");
		}
		int fnfMaxEntries = PropertySet.getInstance().getIntOr("Ops.FnFMaxEntries", 20);
		// The size must lie between 0 and Ops.FnFMaxEntries (default 20), and the number of nested
		// number elements must equal it: size 3 with two numbers returns -8.
		if (fnfSize < 0 || fnfSize > fnfMaxEntries) {
			return -8;
		}
		NodeList nodes = e.getElementsByTagName("number");
		if (nodes.getLength() != fnfSize) {
			return -8;
		}
		String[] fnfList = new String[fnfSize];
		for (int i = 0; i < fnfSize; ++i) {
			Element node = (Element)nodes.item(i);
			String number = EcidUtils.getElementText(node);
			fnfList[i] = number;
		}
		return cache.setFnfList(fnfList);
	}
	
	private int handleCacheSyncResponse(Element e) {
		EcidCache cache = EcidCache.getInstance(context);
		int result = 0;
		NodeList children = e.getChildNodes();
		// Stops at the first failing child, so the later children are not applied; unknown tags
		// are skipped.
		for (int i = 0; result == 0 && i < children.getLength(); ++i) {
			Node node = children.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element)node;
				String tag = element.getTagName();
				if (tag.equals("DeleteCacheRow")) {
					result = deleteCacheRow(element, cache);
				} else if (tag.equals("UpdateCacheRow")) {
					result = updateCacheRow(element, cache);
				} else if (tag.equals("UpdateFnFCache")) {
					result = updateFnFCache(element, cache);
				}
			}
		}
		// The new cache id is stored lower-cased only when every child succeeded, with "BADCACHE"
		// in place of an empty value; writeBody sends it back as cid.
		if (result == 0) {
			// store new cache id
			String newCacheId = e.getAttribute("newCacheId");
			if (TextUtils.isEmpty(newCacheId)) {
				newCacheId = "BADCACHE";
			}
			cache.setExtraString(newCacheId.toLowerCase());
		}
		// Pictures are synced even after a failure; an earlier failure code is kept.
		int pictureResult = cache.syncPictures(getContainer());
		return (result != 0) ? result : pictureResult;
	}

	private void finishSync() {
		Time endTime = new Time();
		endTime.setToNow();
		PropertySet props = PropertySet.getInstance();
		// withPrompt is true when more than Ops.AddContactPopupDelay seconds (default 5) have
		// passed since syncTime: with 5, an elapsed 6200 ms gives true and 4000 ms gives false.
		int n = props.getIntOr("Ops.AddContactPopupDelay", 5);
		Log.d("NameCacheSyncJob", "Name cache sync took " + (endTime.toMillis(false) - this.syncTime));
		boolean withPrompt = (endTime.toMillis(false) - this.syncTime) > (n * 1000);
		// The cache's a2c flags are updated before the prompt sees the same numbers.
		updateNameCache(this.numbers);
		ContactActions.promptAddContacts(context, this.numbers, withPrompt);
	}

	@Override
	protected int checkPreflight() {
		responded = false;
		return 0;
	}

	@Override
	protected int handleChildElement(Element elem) {
		int ret = 0;

		// only process Status elements
		if (elem.getTagName().equals("Status")) {
			responded = true;
			
			String statusCode = elem.getAttribute("result");
			// responded is already set, so a non-"0" result fails the element with -13 but still
			// counts as a reply.
			if (!statusCode.equals("0")) {
				ret = -13;
			} else {
				NodeList l = elem.getElementsByTagName("CacheSyncResponse");
				for (int i = 0; i < l.getLength(); ++i) {
					Node node = l.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						ret = handleCacheSyncResponse((Element) node);
						// handle just one CacheSyncResponse block
						break;
					}
				}
			}
		}
		// This check sits outside the Status branch, so it runs after any child element that ends
		// with ret 0.
		if (ret == 0 && this.numbers != null && this.syncTime != -1) {
			finishSync();
		}
		return ret;
	}

	@Override
	public void readIntentExtras(Intent jobIntent)
	{
		super.readIntentExtras(jobIntent);
		numbers = jobIntent.getStringArrayExtra("SyncCacheNumbers");
		syncTime = jobIntent.getLongExtra("SyncCacheTime", -1);
	}

	@Override
	protected void writeBody(XmlSerializer s) throws IOException {
		EcidCache cache = EcidCache.getInstance(context);
		String cacheId = null;
		s.startTag(null, "Business");
			s.attribute(null, "bizOp", urlTemplate);
			s.attribute(null, "bizId", (bizId != null) ? bizId : "0");
			
			s.startTag(null, "CacheSyncRequest");
				cacheId = cache.getExtraString();
				if (TextUtils.isEmpty(cacheId)) {
					cacheId = "BADCACHE";
				}
				s.attribute(null, "cid", cacheId);
				
				// Sends rows 0 to 199 that hold an entry; crc is the checksum as eight lower-case
				// hex digits, and pid is sent only when the picture id is non-empty and not zero
				// in hex.
				for (int i = 0; i < 200; i++) {
					CallerIdEntry nameInfo = cache.getRow(i);
					if (nameInfo != null) {
						String cksum = String.format("%08x", nameInfo.computeChecksum());
						s.startTag(null, "CacheRow");
							s.attribute(null, "id", Integer.toString(i));
							s.attribute(null, "crc", cksum);
							String pictureId = nameInfo.pictureId;
							if (!TextUtils.isEmpty(pictureId) && Long.parseLong(pictureId, 16) != 0) {
								s.attribute(null, "pid", pictureId);
							}
						s.endTag(null, "CacheRow");					
					}
				}
				// The FnF checksum is sent even when no rows are sent.
				String fnfCksum = String.format("%08x", cache.getFnfChecksum());
				s.startTag(null, "FnFCache");
					s.attribute(null, "crc", fnfCksum);
				s.endTag(null, "FnFCache");
			s.endTag(null, "CacheSyncRequest");
		s.endTag(null, "Business");
	}

	/**
	 * Only when the NameId feature is active and add-contacts-at-end-of-call is enabled: each
	 * number, without its country code, whose cached entry is not yet in PIM, is not yet a2c and
	 * has a pending reminder, is added to PIM, marked a2c, stamped with the reminder time, saved
	 * and removed from pending.
	 */
	public void updateNameCache(String[] numbers) {
		if (EcidLicenseState.isFeatureActive(PropertySet.getInstance(), "NameId") &&
			EcidLicenseState.shouldAddContactsAtEndOfCall()) {
			EcidCache cache = EcidCache.getInstance(context);
			for (int i=0; i < numbers.length; i++) {
			    String stripped = EcidUtils.stripCountryCode(numbers[i]);
			    ReminderState rs = CallerIdLookupAsync.getPending(stripped);
				CallerIdEntry entry = cache.findRow(stripped);
				if (entry != null) {
					if (!cache.hasPimEntry(entry.phoneNumber) && (rs != null && !entry.a2c)) {
						cache.addPimEntry(entry.phoneNumber);
						cache.setPrimaryAddContacts(entry.phoneNumber);
						CallerIdLookupAsync.removePending(entry.phoneNumber);
						entry.a2c = true;
						entry.lastCallTime = rs.time;
						cache.saveRow(entry);
					}
				}
			}
		}
	}
	
	@Override
	public boolean supersedes(RequestJob other)
	{
		// Any other NameCacheSyncJob counts as equivalent, so JobContainer.findEquivalentJob
		// returns the first one already in the list.
		return (other.getClass() == NameCacheSyncJob.class);
	}

	@Override
	protected int onResponseComplete() {
		// Returns -8 when no Status element arrived since checkPreflight.
		return (responded ? 0 : -8);
	}

}
