/*
 * Sends a LOOKUP request for one phone number and stores the answer in the caller-ID cache. The
 * number and the optional CNAM15 and extended-only values come from intent extras or from restored
 * job-list properties. writeExtraState saves them and writeBody sends them as attributes. When a
 * Status reply carries a LookupResponse with an accepted status, handleChildElement finds or
 * creates the cache row, copies the name fields into it and saves it. It may then prompt to add
 * contacts, and it removes the number from the pending-lookup list. checkPreflight clears the
 * responded flag, handleChildElement sets it, and onResponseComplete reads it.
 */
package com.talmelix.ecid.rps;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;

import com.talmelix.ecid.App;
import com.talmelix.ecid.CallerIdLookupAsync;
import com.talmelix.ecid.CallerIdEntry;
import com.talmelix.ecid.ContactActions;
import com.talmelix.ecid.EcidCache;
import com.talmelix.ecid.EcidLicenseState;
import com.talmelix.ecid.EcidUtils;
import com.talmelix.ecid.PropertySet;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class LookupJob extends RequestJob {

	/**
	 * telno is required by restoreExtraState; the other two are optional and are left out of the
	 * saved state, the description and the request when null.
	 */
	protected String telno;
	protected String cnam15Character;
	protected String extendedOnly;
	protected boolean responded = false;		// true if we got a LookupResponse
	
	public LookupJob(Context ctx) {
		super(ctx);
		
		urlTemplate   = "LOOKUP";
		needsAuthToken = true;			
		cancelableFlag = true;
	}

	@Override
	protected int checkPreflight() {
		// Cleared here so that onResponseComplete returns -8 unless handleChildElement sees a
		// LookupResponse again.
		responded = false;
		return 0;
	}

	@Override
	protected int restoreExtraState(PropertySet props, String path) {
		telno = props.getString(path + ".Telno");
		if (telno == null) {
			// A restored entry without Telno fails with -8, while the CNAM15 and ExtendedOnly keys
			// may be absent and stay null.
			return -8;
		}
		cnam15Character = props.getString(path + ".CNAM15");
		extendedOnly = props.getString(path + ".ExtendedOnly");

		return 0;
	}

	@Override
	protected int handleChildElement(Element elem) {

		// only process Status elements
		if (elem.getTagName().equals("Status")) {

			// A Status element with no LookupResponse child is ignored: it returns 0 and leaves
			// responded false.
			Element lookupResponseElem = EcidUtils.findChild(elem, "LookupResponse");
			
			if (lookupResponseElem != null) {
				responded = true;

				String status = lookupResponseElem.getAttribute("status");
				// responded is already true here, so an empty status fails this element with -8
				// but still counts as a reply.
				if (TextUtils.isEmpty(status)) {
					return -8;
				}

				// Only these four statuses, FAILED included, update the cache; any other status
				// returns -13.
				if ( status.equals("SUCCESS") || status.equals("ENUMMISSINGEXTENDED") || status.equals("ENUMNOTFOUND") || status.equals("FAILED") ) {
					EcidCache cache = EcidCache.getInstance(context);
					CallerIdEntry newInfo = cache.findRow(telno);
					// Not yet cached: a new entry gets both times set to now, and the row from
					// findFreeRow, or the row from findOldestRow when findFreeRow gives a negative
					// value.
					if (newInfo == null) {
						newInfo = new CallerIdEntry();
						newInfo.phoneNumber = telno;
						newInfo.rowNumber = cache.findFreeRow();
						newInfo.createTime = new Time();
						newInfo.createTime.setToNow();
						newInfo.lastCallTime = new Time();
						newInfo.lastCallTime.setToNow();
						if (newInfo.rowNumber < 0) {
							newInfo.rowNumber = cache.findOldestRow();
						}
					}

					// extract fields from XML
					NodeList children = lookupResponseElem.getChildNodes();
					int count = children.getLength();
					for (int idx = 0; idx < count; idx++) {
						Node child = children.item(idx);
						if (child.getNodeType() == Node.ELEMENT_NODE) {
							Element fieldElem = (Element)child;
							String tagName = fieldElem.getTagName();
							
							String value = EcidUtils.getElementText(fieldElem);
							
							// Field names match case-insensitively: givenname sets firstName, o
							// sets businessName, sn sets lastName and CNAM15 sets name; other
							// names are ignored.
							if (tagName.equals("Field")) {
								if (fieldElem.getAttribute("name").equalsIgnoreCase("CNAM15")) {
									// extendedOnly may be null, since neither the
									// intent nor restore require it.
									if ("false".equalsIgnoreCase(extendedOnly)) {
										newInfo.name = value;
									}
								} else if (fieldElem.getAttribute("name").equalsIgnoreCase("givenname")) {
									newInfo.firstName = value;
								} else if (fieldElem.getAttribute("name").equalsIgnoreCase("o")) {
									newInfo.businessName = value;
								} else if (fieldElem.getAttribute("name").equalsIgnoreCase("sn")) {
									newInfo.lastName = value;
								}
							}
						}
					}
										
					// update the cache
					if (newInfo.lastRefreshTime == null) {
						// An existing row may lack a refresh time, so one is created before it is
						// stamped with the current time and saved.
						newInfo.lastRefreshTime = new Time();
					}
					newInfo.lastRefreshTime.setToNow();
					cache.saveRow(newInfo);

					// update Contacts
					if (EcidLicenseState.isPrefSet(PropertySet.getInstance(), "AddContactsAtEndOfCall") &&
							newInfo.hasAnyData() && !newInfo.a2c) {
						// The prompt runs only if the AddContactsAtEndOfCall preference is set,
						// the entry holds some data and a2c is false, and it takes the numbers
						// from App.takePendingMessages.
						String[] numbers = App.takePendingMessages();
						ContactActions.promptAddContacts(context, numbers, false);
					}

					CallerIdLookupAsync.removePending(telno);
				} else {
					return -13;
				}
			}
		}
		
		return 0;
	}

	/***
	 * Read our private extras from the received job intent.
	 */
	@Override
	public void readIntentExtras(Intent jobIntent)
	{
		// The base class reads its extras first, then this job's three string extras.
		super.readIntentExtras(jobIntent);
		telno = jobIntent.getStringExtra("telno");
		cnam15Character = jobIntent.getStringExtra("cnam15Character");
		extendedOnly = jobIntent.getStringExtra("extendedOnly");
	}
	
	@Override
	protected void writeExtraState(PropertySet props) {
		// Uses the same RPS.RequestList.<jobNumber>. prefix as JobContainer.saveState, with the
		// suffixes restoreExtraState reads back; a null field writes no key and so restores as
		// null.
		String keyPrefix = "RPS.RequestList." + jobNumber + ".";
		if (telno != null) {
			props.setString(keyPrefix + "Telno", telno);
		}
		if (cnam15Character != null) {
			props.setString(keyPrefix + "CNAM15", cnam15Character);
		}
		if (extendedOnly != null) {
			props.setString(keyPrefix + "ExtendedOnly", extendedOnly);
		}
	}

	@Override
	protected void appendDescription(StringBuilder msg)
	{
		if (telno != null) {
			msg.append(", telno \"");
			msg.append(telno);
			msg.append("\"");
		}
		if (cnam15Character != null) {
			msg.append(", cnam15 \"");
			msg.append(cnam15Character);
			msg.append("\"");
		}
		if (extendedOnly != null) {
			msg.append(", extended only \"");
			msg.append(extendedOnly);
			msg.append("\"");
		}
	}

	@Override
	protected void writeBody(XmlSerializer s) throws IOException {
		s.startTag(null, "Business");
			s.attribute(null, "bizOp", "LOOKUP");
			// bizId falls back to "0" when unset.
			s.attribute(null, "bizId", (bizId != null) ? bizId : "0");

			s.startTag(null, "Lookup");
				s.attribute(null, "telno", telno);
				if (cnam15Character != null) {
					s.attribute(null, "cnam15Character", cnam15Character);
				}
				if (extendedOnly != null) {
					s.attribute(null, "extendedOnly", extendedOnly);
				}
			s.endTag(null, "Lookup");
		s.endTag(null, "Business");
	}

	@Override
	protected int onResponseComplete() {
		// Returns -8 when no LookupResponse arrived since checkPreflight.
		return (responded ? 0 : -8);
	}

	@Override
	public void onPrepare()
	{
		// remove the number from the pending list
		CallerIdLookupAsync.removePending(telno);
	}

}
