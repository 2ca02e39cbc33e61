/*
 * Carries the result of a request, namely the activity class to show, error and pending codes,
 * days, price, option flags and text fields, between components as a Parcelable. writeToParcel and
 * the Parcel constructor must handle the fields in the same order and with the same types, or
 * every later field is read wrongly. The class travels as its name: null is written as "",
 * Class.forName fails on it, and the failure restores null.
 */
package com.talmelix.cityid;

import android.os.Parcel;
import android.os.Parcelable;

public class CityIdResponse implements Parcelable {
    public Class activityClass  = null;
    public int error = 0;
    public int pending = 0;
    public int days = 0;
    public int price = 0;
    public boolean remindMeLater = false;
    public boolean allowUnsubscribe = false;
    public String db = "";
    public String message = "";
    public String smsCode = "";
    public String context = "";
    public String details = "";

    public CityIdResponse()
    {

    }

    public CityIdResponse(Class activityClass)
    {
        this.activityClass = activityClass;
    }

    private CityIdResponse(Parcel in)
    {
        try {
            // An empty or unknown class name makes forName throw. The catch turns that into a null
            // activityClass and lets the rest of the fields be read.
            this.activityClass = Class.forName(in.readString());
        }
        catch (Exception ex)
        {
            this.activityClass = null;
        }

        this.error = in.readInt();
        this.pending = in.readInt();
        this.days = in.readInt();
        this.price = in.readInt();
        // Booleans travel as single bytes, and any non-zero byte reads back as true.
        this.remindMeLater = in.readByte() != 0;
        this.allowUnsubscribe = in.readByte() != 0;
        this.db = in.readString();
        this.message = in.readString();
        this.smsCode = in.readString();
        this.context = in.readString();
        this.details = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Each write here has a matching read in the Parcel constructor, in the same order.
        out.writeString((this.activityClass != null ? this.activityClass.getName() : ""));
        out.writeInt(this.error);
        out.writeInt(this.pending);
        out.writeInt(this.days);
        out.writeInt(this.price);
        out.writeByte((byte) (this.remindMeLater ? 1 : 0));
        out.writeByte((byte) (this.allowUnsubscribe ? 1 : 0));
        out.writeString(this.db);
        out.writeString(this.message);
        out.writeString(this.smsCode);
        out.writeString(this.context);
        out.writeString(this.details);
    }

    /**
     * Receivers rebuild instances through this creator, so the name CREATOR and the static
     * modifier must stay.
     */
    public static final Parcelable.Creator CREATOR = new ResponseCreator();

    static final class ResponseCreator implements Parcelable.Creator {
        public Object createFromParcel(Parcel in) {
            return new CityIdResponse(in);
        }

        public Object[] newArray(int size) {
            return new CityIdResponse[size];
        }
    }

    @Override
    public String toString()
    {
        String str = "{ ";

        // Only the simple class name is shown. The string fields are quoted so empty values are
        // visible.
        str += "activity : " + (this.activityClass != null ? this.activityClass.getSimpleName() : "null");
        str += ", error : " + this.error;
        str += ", pending : " + this.pending;
        str += ", days : " + this.days;
        str += ", price : " + this.price;
        str += ", remindMeLater : " + this.remindMeLater;
        str += ", allowUnsubscribe : " + this.allowUnsubscribe;
        str += ", db : \"" + this.db + "\"";
        str += ", message : \"" + this.message + "\"";
        str += ", smsCode : \"" + this.smsCode + "\"";
        str += ", context : \"" + this.context + "\"";
        str += ", details : \"" + this.details + "\"";

        return str + " }";
    }
}
