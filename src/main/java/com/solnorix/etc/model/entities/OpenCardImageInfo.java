/*
 * Serializable record of person fields (name, icNo, gender, nation, address, birthday, government,
 * expiry dates), image URLs and vehicle fields, keyed by a long id and addTime. Unlike
 * OpenCardImageInfoEx, id and addTime are numbers rather than text.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardImageInfo implements Serializable {
    public long id;
    public long addTime;
    public String name;
    public String icNo;
    public String gender;
    public String nation;
    public String address;
    public String birthday;
    public String government;
    public String expireBeginDate;
    public String expireEndDate;
    public String icFrontUrl;
    public String icBackUrl;
    public String headPhotoUrl;
    public String vehicleFrontUrl;
    public String driverLicenseFrontUrl;
    public String ownerLisUrl;
    public String vehicleType;
    public String model;
    public String engineNo;
    public String vin;
    public String owner;

    /**
     * Getters only, and for just part of the fields: values arrive by assignment to the public
     * fields, and fields such as birthday or owner are read there directly. Unset longs read as 0
     * and strings as null.
     */
    public long getId() {
        return id;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getName() {
        return name;
    }

    public String getIcNo() {
        return icNo;
    }

    public String getGender() {
        return gender;
    }

    public String getNation() {
        return nation;
    }

    public String getAddress() {
        return address;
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

    public String getVehicleType() {
        return vehicleType;
    }

    public String getModel() {
        return model;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public String getVin() {
        return vin;
    }
}
