/*
 * Holds one card record's text fields and integer balance, and lets it be passed between Android
 * components as a Parcelable. Every field starts as an empty string or zero, so a freshly
 * constructed record holds no nulls until a setter or parcel stores one. The Parcel constructor,
 * reached through CREATOR, reads the fields in the exact order writeToParcel writes them: ten
 * strings followed by one int.
 */
package com.solnorix.etcobureader.jlobu.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An information model for a card record.
 * 
 *
 */
public class CardInformation implements Parcelable {
	private String cardid = "";
	private String cardType = "";
	private String cardVersion = "";
	private String provider = "";
	private String signedDate = "";
	private String expireddate = "";
	private String VehicleNumber = "";
	private String UserType = "";
	private String PlateColor = "";
	private String VehicleMode = "";
	/**
	 * Balance is the only int field and is written and read last, with writeInt and readInt.
	 */
	private int Balance = 0;

	public CardInformation() {
	}

	/**
	 * Reads values by position, so adding, removing or reordering a field here without the same
	 * change in writeToParcel shifts every later value into the wrong field.
	 */
	public CardInformation(Parcel parcel) {
		cardid = parcel.readString();
		cardType = parcel.readString();
		cardVersion = parcel.readString();
		provider = parcel.readString();
		signedDate = parcel.readString();
		expireddate = parcel.readString();
		VehicleNumber = parcel.readString();
		UserType = parcel.readString();
		PlateColor = parcel.readString();
		VehicleMode = parcel.readString();
		Balance = parcel.readInt();
	}

	public String getCardid() {
		return cardid;
	}

	public String getCardType() {
		return cardType;
	}

	public String getCardVersion() {
		return cardVersion;
	}

	public String getProvider() {
		return provider;
	}

	public String getSignedDate() {
		return signedDate;
	}

	public String getExpireddate() {
		return expireddate;
	}

	public String getVehicleNumber() {
		return VehicleNumber;
	}

	public String getUserType() {
		return UserType;
	}

	public String getPlateColor() {
		return PlateColor;
	}

	public String getVehicleMode() {
		return VehicleMode;
	}

	public int getBalance() {
		return Balance;
	}

	public void setCardid(String cardid) {
		this.cardid = cardid;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

	public void setCardVersion(String cardVersion) {
		this.cardVersion = cardVersion;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setSignedDate(String signedDate) {
		this.signedDate = signedDate;
	}

	public void setExpireddate(String expireddate) {
		this.expireddate = expireddate;
	}

	public void setVehicleNumber(String vehicleNumber) {
		VehicleNumber = vehicleNumber;
	}

	public void setUserType(String userType) {
		UserType = userType;
	}

	public void setPlateColor(String plateColor) {
		PlateColor = plateColor;
	}

	public void setVehicleMode(String vehicleMode) {
		VehicleMode = vehicleMode;
	}

	public void setBalance(int balance) {
		Balance = balance;
	}

	@Override
	public String toString() {
		// Builds a one-line dump of all eleven fields in declaration order, for example for log
		// output.
		return "CardInformation [cardid=" + cardid + ", cardType=" + cardType + ", cardVersion=" + cardVersion
				+ ", provider=" + provider + ", signedDate=" + signedDate + ", expireddate=" + expireddate
				+ ", VehicleNumber=" + VehicleNumber + ", UserType=" + UserType + ", PlateColor=" + PlateColor
				+ ", VehicleMode=" + VehicleMode + ", Balance=" + Balance + "]";
	}

	@Override
	public int describeContents() {
		// Zero declares that the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * The flag argument is not consulted; the write order here is the contract the Parcel
	 * constructor depends on.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flag) {
		parcel.writeString(cardid);
		parcel.writeString(cardType);
		parcel.writeString(cardVersion);
		parcel.writeString(provider);
		parcel.writeString(signedDate);
		parcel.writeString(expireddate);
		parcel.writeString(VehicleNumber);
		parcel.writeString(UserType);
		parcel.writeString(PlateColor);
		parcel.writeString(VehicleMode);
		parcel.writeInt(Balance);
	}

	/**
	 * Android requires this public static CREATOR field to rebuild the object from a Parcel;
	 * newArray just allocates an empty typed array of the given size.
	 */
	public static final Parcelable.Creator<CardInformation> CREATOR = new Parcelable.Creator<CardInformation>() {
		public CardInformation createFromParcel(Parcel parcel) {
			return new CardInformation(parcel);
		}

		public CardInformation[] newArray(int size) {
			return new CardInformation[size];
		}
	};
}
