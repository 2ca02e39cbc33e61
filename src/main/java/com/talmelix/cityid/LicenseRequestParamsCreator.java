/*
 * Parcelable creator for LicenseRequestParams: the untyped interface methods delegate to typed
 * ones that build an object through its Parcel constructor or allocate an array of the requested
 * size.
 */
package com.talmelix.cityid;

import android.os.Parcel;
import android.os.Parcelable;

final class LicenseRequestParamsCreator
  implements Parcelable.Creator {

  public LicenseRequestParams parseParams(Parcel paramParcel) {
    return new LicenseRequestParams(paramParcel);
  }

  public LicenseRequestParams[] newParamsArray(int paramInt) {
    return new LicenseRequestParams[paramInt];
  }

  public Object createFromParcel(Parcel paramParcel) {
    return parseParams(paramParcel);
  }

  public Object[] newArray(int paramInt) {
    return newParamsArray(paramInt);
  }

}
