package com.talmelix.cityid;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parameters of one license request, passed to LicenseRequestService as the Parcelable extra "1".
 * operation is the Operation header (1 subscribe, 2 unsubscribe, 3 free trial, 4 status,
 * 5 delayed unsubscribe, 127 resync), sku the SKU header ("1-" + days), licenseId the License-ID
 * header, actionSource the Action-Source header (the notify code of the requester);
 * showTrialPrompt marks the first free trial request, whose refusal shows the trial expire screen.
 */
public class LicenseRequestParams implements Parcelable
{
	public int operation = 0;
	public String sku = "";
	public int licenseId = 0;
	public int actionSource = 0;
	public boolean showTrialPrompt = false;

	public static final Parcelable.Creator CREATOR = new LicenseRequestParamsCreator();

	public LicenseRequestParams() {
	}

	LicenseRequestParams(Parcel in) {
		operation = in.readInt();
		sku = in.readString();
		licenseId = in.readInt();
		actionSource = in.readInt();
		showTrialPrompt = in.readByte() != 0;
	}

	public int describeContents() {
		return 0;
	}

	// Same order as the Parcel constructor.
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(operation);
		out.writeString(sku);
		out.writeInt(licenseId);
		out.writeInt(actionSource);
		out.writeByte((byte) (showTrialPrompt ? 1 : 0));
	}

	public String toString() {
		return "operation=" + operation + ", sku=" + sku + ", licenseId=" + licenseId
				+ ", actionSource=" + actionSource + ", showTrialPrompt=" + showTrialPrompt;
	}
}
