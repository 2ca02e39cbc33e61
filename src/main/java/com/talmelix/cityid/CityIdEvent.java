/*
 * Mutable public-field record of one input code, with its numeric source, the activity involved,
 * and license data from an admin message. The input codes match the ones NotifyService passes to
 * HandsetState.sendEvent, such as 2 for core_wdRetry. getInputName turns a code into a readable
 * label, and toString uses that label to log the event.
 */
package com.talmelix.cityid;

import com.talmelix.cityid.activity.CityIdActivity;

/**
 * An event: its input, source, activity and admin license data.
 */
public class CityIdEvent {

	/**
	 * -1 marks an input or source that has not been set; getInputName prints such an input as
	 * "-1".
	 */
	public int input = -1;
	public int source = -1;

	/**
	 * Stays null until a caller assigns it, and toString does not print it.
	 */
	public CityIdActivity activity = null;
	
	public int licenseId = -1;
	/**
	 * These start as empty strings, so an unset field prints as "" inside the quotes in toString.
	 */
	public String adminMessage = "";
	public String licenseEndDate = "";
	public String nextPollDate = "";

	public CityIdEvent() {
	}

	/**
	 * Maps an input code to its label. Codes 12 and 27 and any value outside 0 to 40 have no label
	 * and come back as the decimal number, for example 27 gives "27".
	 */
	public static String getInputName(int input) {
		String retval;
		switch (input) {
		case 0: retval = "core_notifyCalls"; break;
		case 1: retval = "core_callWakeup"; break;
		case 2: retval = "core_wdRetry"; break;
		case 3: retval = "core_wdLicenseExpire"; break;
		case 4: retval = "core_wdPoll"; break;
		case 5: retval = "admin_free_sms"; break;
		case 6: retval = "admin_freemktg_sms"; break;
		case 7: retval = "admin_sub_sms"; break;
		case 8: retval = "admin_unsub_sms"; break;
		case 9: retval = "admin_unsubdelay_sms"; break;
		case 10: retval = "admin_validate_sms"; break;
		case 11: retval = "admin_push"; break;
		case 13: retval = "user_sub"; break;
		case 14: retval = "user_subterm"; break;
		case 15: retval = "user_unsub"; break;
		case 16: retval = "user_delayunsub"; break;
		case 17: retval = "user_decline"; break;
		case 18: retval = "user_remind"; break;
		case 19: retval = "user_status"; break;
		case 20: retval = "user_cancel"; break;
		case 21: retval = "user_later"; break;
		case 22: retval = "user_ok"; break;
		case 23: retval = "user_lookup"; break;
		case 24: retval = "cityid_expired"; break;
		case 25: retval = "exhausted"; break;
		case 26: retval = "app_start"; break;
		case 28: retval = "received_push"; break;
		case 29: retval = "download_db"; break;
		case 30: retval = "server_free_http"; break;
		case 31: retval = "server_sub_http"; break;
		case 32: retval = "server_subterm_http"; break;
		case 33: retval = "server_unsub_http"; break;
		case 34: retval = "server_delayunsub_http"; break;
		case 35: retval = "server_shutdown_http"; break;
		case 36: retval = "user_cancel_db"; break;
		case 37: retval = "user_suboptions"; break;
		case 38: retval = "user_unsuboptions"; break;
		case 39: retval = "user_about"; break;
		case 40: retval = "user_back"; break;
		default: retval = "" + input;
		}
		return retval;
	}
	/**
	 * Builds a one-line JSON-like summary from input, source and the license fields; activity is
	 * left out.
	 */
	public String toString() {
		String retval = "{ input : " + getInputName(input);
		retval += ", source : " + source;
		retval += ", licenseID : " + licenseId;
		retval += ", adminMessage : \"" + adminMessage + "\"";
		retval += ", license end date : \"" + licenseEndDate + "\"";
		retval += ", next poll date : \"" + nextPollDate + "\"";
		retval += " }";
		return retval;
	}
}
