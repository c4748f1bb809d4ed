/*
 * Serializable record of one card-opening application and its review. It holds status and reason,
 * card and holder identity, contacts, vehicle details, uploaded image links in Url and RealUrl
 * pairs, and two interval times. All fields are public. Getters cover the fields from id through
 * vehicleFrontUrl, except cardNetNo, plus the two interval times. The remaining image links, the
 * vehicle measures, remark and the other later fields are read only through the fields themselves.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class CheckOpenCardInfo implements Serializable {
    public long id;
    /**
     * An int code held beside the statusStr text; this class does not tie one to the other.
     */
    public int status;
    public String statusStr;
    public String reason;
    public int type;
    public int userType;
    public String cardNo;
    public String cardName;
    /**
     * Has no getter, unlike the card fields around it.
     */
    public String cardNetNo;
    public String carMaster;
    public String contractor;
    public String credentialNo;
    /**
     * A string here, while credentialNo beside it is also a string and sex is an int.
     */
    public String credentialType;
    public int sex;
    public String nation;
    public String nativePlace;
    public String address;
    public String phone;
    public String companyPhone;
    public String companyType;
    public String level;
    public String price;
    public String vanNumber;
    /**
     * An int here, while Card15File.setPlateColor takes a decimal string, so copying it to the
     * card needs String.valueOf.
     */
    public int vanPlateColor;
    public int motorType;
    public String brand;
    public String transportation;
    /**
     * A String here, while CompanyCarBean.load is a long, so moving the value between the two
     * needs a conversion.
     */
    public String load;
    public String carLong;
    public String carType;
    public String carNo;
    public String engineNo;
    /**
     * Each image has a Url field and a RealUrl field; only the three Url fields up to
     * vehicleFrontUrl have getters.
     */
    public String icFrontUrl;
    public String icBackUrl;
    public String vehicleFrontUrl;
    public String icFrontRealUrl;
    public String icBackRealUrl;
    public String vehicleFrontRealUrl;
    public String headPhotoUrl;
    public String driverLicenseUrl;
    public String driverLicenseRealUrl;
    public String ownerLisUrl;
    public String ownerLisRealUrl;
    public String vehicleBackUrl;
    public String vehicleBackRealUrl;
    public String vehicleLisType;
    public String vehicleOwnerName;
    public String vehicleVanType;
    public String vehicleSeats;
    public String vehicleTotalMass;
    public String vehicleMaintenanceMass;
    public String axleNum;
    public String wheelNum;
    public String vehicleHeight;
    public String vehicleWidth;
    public String vehicleLength;
    public String remark;
    public String needReplyMsg;
    public String imageDisId;
    public String materialIcNo;
    /**
     * Both are longs returned unchanged by their getters.
     */
    public long beforeIntervalTime;
    public long middleIntervalTime;

    public long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public String getReason() {
        return reason;
    }

    public int getType() {
        return type;
    }

    public int getUserType() {
        return userType;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardName() {
        return cardName;
    }

    public String getCarMaster() {
        return carMaster;
    }

    public String getContractor() {
        return contractor;
    }

    public String getCredentialNo() {
        return credentialNo;
    }

    public String getCredentialType() {
        return credentialType;
    }

    public int getSex() {
        return sex;
    }

    public String getNation() {
        return nation;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public String getCompanyType() {
        return companyType;
    }

    public String getLevel() {
        return level;
    }

    public String getPrice() {
        return price;
    }

    public String getVanNumber() {
        return vanNumber;
    }

    public int getVanPlateColor() {
        return vanPlateColor;
    }

    public int getMotorType() {
        return motorType;
    }

    public String getBrand() {
        return brand;
    }

    public String getTransportation() {
        return transportation;
    }

    public String getLoad() {
        return load;
    }

    public String getCarLong() {
        return carLong;
    }

    public String getCarType() {
        return carType;
    }

    public String getCarNo() {
        return carNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public String getIcFrontUrl() {
        return icFrontUrl;
    }

    public String getIcBackUrl() {
        return icBackUrl;
    }

    public String getVehicleFrontUrl() {
        return vehicleFrontUrl;
    }

    public long getBeforeIntervalTime() {
        return beforeIntervalTime;
    }

    public long getMiddleIntervalTime() {
        return middleIntervalTime;
    }
}
