/*
 * Carries an id and an add time through a Parcel. writeToParcel and the Parcel constructor move
 * the two longs in one order, id then addTime, and CREATOR is what Parcel readers use to rebuild
 * the object.
 */
package com.solnorix.etc.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EnterpriseOpenCardImageInfo implements Parcelable {

    public long id;

    public long addTime;


    /**
     * Zero: the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.addTime);
    }

    public EnterpriseOpenCardImageInfo() {
    }

    protected EnterpriseOpenCardImageInfo(Parcel in) {
        this.id = in.readLong();
        this.addTime = in.readLong();
    }

    public static final Creator<EnterpriseOpenCardImageInfo> CREATOR = new Creator<EnterpriseOpenCardImageInfo>() {
        @Override
        public EnterpriseOpenCardImageInfo createFromParcel(Parcel source) {
            return new EnterpriseOpenCardImageInfo(source);
        }

        @Override
        public EnterpriseOpenCardImageInfo[] newArray(int size) {
            return new EnterpriseOpenCardImageInfo[size];
        }
    };
}
