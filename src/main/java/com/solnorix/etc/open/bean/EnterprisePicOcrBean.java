/*
 * Holds eleven string fields, vanNumber through vehicleIssuedBy, and moves them through a Parcel.
 * Each is written and read as a string, nulls included, so an unset value comes back as null.
 */
package com.solnorix.etc.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EnterprisePicOcrBean implements Parcelable {
    public String vanNumber;
    public String vehicleType;
    public String owner;
    public String vehicleAddress;
    public String useCharacter;
    public String model;
    public String vin;
    public String engineNo;
    public String registerDate;
    public String issueDate;
    public String vehicleIssuedBy;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the wire format: it must match the read order in the Parcel constructor
     * field for field, because a Parcel carries no field names and a swap would silently move
     * values between fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.vanNumber);
        dest.writeString(this.vehicleType);
        dest.writeString(this.owner);
        dest.writeString(this.vehicleAddress);
        dest.writeString(this.useCharacter);
        dest.writeString(this.model);
        dest.writeString(this.vin);
        dest.writeString(this.engineNo);
        dest.writeString(this.registerDate);
        dest.writeString(this.issueDate);
        dest.writeString(this.vehicleIssuedBy);
    }

    public EnterprisePicOcrBean() {
    }

    /**
     * Reads the eleven strings back in exactly the order writeToParcel wrote them; a new field has
     * to go in at the same position in both methods.
     */
    protected EnterprisePicOcrBean(Parcel in) {
        this.vanNumber = in.readString();
        this.vehicleType = in.readString();
        this.owner = in.readString();
        this.vehicleAddress = in.readString();
        this.useCharacter = in.readString();
        this.model = in.readString();
        this.vin = in.readString();
        this.engineNo = in.readString();
        this.registerDate = in.readString();
        this.issueDate = in.readString();
        this.vehicleIssuedBy = in.readString();
    }

    public static final Creator<EnterprisePicOcrBean> CREATOR = new Creator<EnterprisePicOcrBean>() {
        @Override
        public EnterprisePicOcrBean createFromParcel(Parcel source) {
            return new EnterprisePicOcrBean(source);
        }

        @Override
        public EnterprisePicOcrBean[] newArray(int size) {
            return new EnterprisePicOcrBean[size];
        }
    };
}
