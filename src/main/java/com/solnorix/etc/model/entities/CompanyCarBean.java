/*
 * Serializable record of one company vehicle with no accessors. It holds company and owner
 * details, vehicle fields and photo references, plus a refuseReasons list and refuseRemark.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;
import java.util.List;

public class CompanyCarBean implements Serializable {
    public long id;
    public int type;
    public int status;
    public String cardType;
    public String cardName;
    public String companyUid;
    public String companyName;
    public String companyMaster;
    public String companyPhone;
    public String companyType;
    public String credentialNo;
    public String nativePlace;
    public String address;
    public String carMaster;
    public int motorType;
    public String brand;
    public int vanPlateColor;
    public String vanNumber;
    public String phone;
    public String carNo;
    public String engineNo;
    /**
     * A long here, while CheckOpenCardInfo.load is a String, so copying between the two needs a
     * conversion.
     */
    public long load;
    public String permittedTowWeight;
    public String axleNum;
    public String wheelNum;
    public String vehicleOwnerName;
    public String vehicleVanType;
    public String vehicleSeats;
    public String vehicleTotalMass;
    public String vehicleMaintenanceMass;
    public String vehicleHeight;
    public String vehicleWidth;
    public String vehicleLength;
    public String drivingLicensePhoto;
    public String drivingLicensePhotoId;
    public String proofDataPhoto;
    public String proofDataPhotoUrl;
    /**
     * uploadPicId and uploadPicAddTime are longs and default to 0 when unset.
     */
    public long uploadPicId;
    public long uploadPicAddTime;
    /**
     * Starts null until assigned, so check it before iterating.
     */
    public List<String> refuseReasons;
    public String refuseRemark;
}
