/*
 * Serializable vehicle record held in public fields: a long id, strings for identifiers, plate,
 * owner, dates, address and photo references, and ints for dimensions, axle and wheel counts,
 * seats and masses, which read 0 when unset. OpenCardInfo keeps several same-named measures as
 * strings instead.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcBillAddCarBean implements Serializable {
    public long id;
    public String creditApplicantId;
    public String companyInfoId;
    public String productType;
    public String status;
    public String remark;
    public String cardName;
    public String etcCard;
    public String vanNumber;
    public String vanPlateColor;
    public String vehicleFrontColor;
    public String owner;
    public String useCharacter;
    public String model;
    public String vin;
    public String vehicleType;
    public String engineNo;
    public String registerDate;
    public String issueDate;
    public String address;
    public String vehiclePhoto;
    public String vehicleVicePhoto;
    public String registrationCertificatePhoto;
    public int vehicleLength;
    public int vehicleWidth;
    public int vehicleHeight;
    public int wheelbase;
    public int axleNum;
    public int wheelNum;
    public int vehicleSeats;
    public int vehicleTotalMass;
    public int vehicleMaintenanceMass;
    public int load;
    public int permittedTowWeight;
}
