/*
 * Groups two photo strings with an EnterprisePicOcrBean and an EnterpriseOpenCardImageInfo so they
 * can travel through a Parcel together. Writing and reading follow one fixed order: drivingPhoto,
 * proofDataPhoto, vehicleRespVo, openCardImageInfo. The two nested objects are rebuilt through
 * their own CREATORs.
 */
package com.solnorix.etc.open.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class EnterprisePicBean implements Parcelable {

    public String drivingPhoto;

    public String proofDataPhoto;

    public EnterprisePicOcrBean vehicleRespVo;

    public EnterpriseOpenCardImageInfo openCardImageInfo;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.drivingPhoto);
        dest.writeString(this.proofDataPhoto);
        dest.writeParcelable(this.vehicleRespVo, flags);
        dest.writeParcelable(this.openCardImageInfo, flags);
    }

    public EnterprisePicBean() {
    }

    protected EnterprisePicBean(Parcel in) {
        this.drivingPhoto = in.readString();
        this.proofDataPhoto = in.readString();
        // Each nested read passes that class's loader so the Parcel can find its CREATOR; a field
        // written as null reads back as null.
        this.vehicleRespVo = in.readParcelable(EnterprisePicOcrBean.class.getClassLoader());
        this.openCardImageInfo = in.readParcelable(EnterpriseOpenCardImageInfo.class.getClassLoader());
    }

    public static final Creator<EnterprisePicBean> CREATOR = new Creator<EnterprisePicBean>() {
        @Override
        public EnterprisePicBean createFromParcel(Parcel source) {
            return new EnterprisePicBean(source);
        }

        @Override
        public EnterprisePicBean[] newArray(int size) {
            return new EnterprisePicBean[size];
        }
    };
}
