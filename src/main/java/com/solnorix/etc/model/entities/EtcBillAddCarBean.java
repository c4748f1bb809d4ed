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
    public String vehicleLength;
    public String vehicleWidth;
    public String vehicleHeight;
    public String wheelbase;
    public String axleNum;
    public String wheelNum;
    public String vehicleSeats;
    public String vehicleTotalMass;
    public String vehicleMaintenanceMass;
    public String load;
    public String permittedTowWeight;
}
