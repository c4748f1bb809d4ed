/*
 * Serializable record gathered to open a card: card identifiers and terminal data, the account
 * holder's personal and company details, vehicle data, picture references and flags for the
 * processing path. State lives in public fields, with getters and setters for only part of them,
 * so both routes reach the same values and no setter checks what it stores. Nested enums turn
 * display text into ints and, for Color, an int back into text; each lookup is a linear scan over
 * values() with a fixed fallback of 0 or an empty string when nothing matches.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardInfo implements Serializable {
    /**
     * Unset, id and addTime read as 0.
     */
    public long id;
    public long addTime;
    /**
     * Card fields are strings; setCardType also accepts a byte and stores its decimal text.
     */
    public String cardNo;
    public String cardNetNo;
    public String cardType;
    public String cardVersion;
    public String issuerID;
    public String terminalNumber;
    public String accountName;
    /**
     * sex, credentialType, userType, color and motorType are ints that read 0 when unset, the same
     * value the nested lookups return on no match.
     */
    public int sex;
    public int credentialType;
    public String credentialNo;
    public String nation;
    public String nativePlace;
    public String address;
    public String phone;
    public String companyPhone;
    public String contractor;
    public String companyType;
    public String level;
    public String price;
    public String ownerType;
    public int userType;
    public String motorCard;
    public int color;
    public int motorType;
    public String capacity;
    public String brand;
    public String vehicleEnginenol;
    public String vehiclelicNo;
    public String carLong;
    public String carType;
    public String verifyCode;
    /**
     * picIdCardF, picIdCardB, picTravelLicense and picDriverLicense share their names with the
     * fields of OpenCardPicCacheInfo; picDriverLicense has no accessor.
     */
    public String picIdCardF;
    public String picIdCardB;
    public String picTravelLicense;
    public String picDriverLicense;
    /**
     * headPhotoUrl and ownerLisUrl share names with OpenCardImageInfo fields; none of the URL
     * fields from here to vehicleBackRealUrl has an accessor.
     */
    public String headPhotoUrl;
    public String driverLicenseUrl;
    public String ownerLisUrl;
    public String ownerLisRealUrl;
    public String vehicleBackUrl;
    public String vehicleBackRealUrl;
    public String vehicleLisType;
    public String vehicleOwnerName;
    public String vehicleVanType;
    /**
     * Measures and counts are strings here, while EtcBillAddCarBean holds the same-named ones as
     * ints, so copying between the two needs parsing or formatting, and an empty or non-numeric
     * string has no int form.
     */
    public String vehicleSeats;
    public String vehicleTotalMass;
    public String vehicleMaintenanceMass;
    public String axleNum;
    public String wheelNum;
    public String vehicleHeight;
    public String vehicleWidth;
    public String vehicleLength;
    /**
     * userId also appears in OpenCardExtInfo and EtcTruckUserInfo.
     */
    public String userId;
    public String needReplyMsg;
    public String openCardInfoId;
    public String imageDisId;
    public String materialIcNo;
    public String oldCardNo;
    /**
     * location, openAddress, openChannel and openApp have setters but no getters, as do issuerID,
     * terminalNumber, price and ownerType; read them through the fields.
     */
    public String location;
    public String openAddress;
    public String openChannel;
    public String openApp;
    /**
     * Flags default to false; isNewProcess also exists in OpenCardExtInfo.
     */
    public boolean isNewProcess;
    public boolean isBatch;
    public boolean isRealPhone;
    public boolean isYZActive;
    public boolean mIsSuTongSupplementary;

    /**
     * Plain accessors with no checks; calling a setter and writing the field directly have the
     * same effect.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAddTime() {
        return addTime;
    }

    public void setAddTime(long addTime) {
        this.addTime = addTime;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardNetNo() {
        return cardNetNo;
    }

    public void setCardNetNo(String cardNetNo) {
        this.cardNetNo = cardNetNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardVersion() {
        return cardVersion;
    }

    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    public void setIssuerID(String issuerID) {
        this.issuerID = issuerID;
    }

    public void setTerminalNumber(String terminalNumber) {
        this.terminalNumber = terminalNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(int credentialType) {
        this.credentialType = credentialType;
    }

    public String getCredentialNo() {
        return credentialNo;
    }

    public void setCredentialNo(String credentialNo) {
        this.credentialNo = credentialNo;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getNativePlace() {
        return nativePlace;
    }

    public void setNativePlace(String nativePlace) {
        this.nativePlace = nativePlace;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCompanyPhone() {
        return companyPhone;
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = companyPhone;
    }

    public String getContractor() {
        return contractor;
    }

    public void setContractor(String contractor) {
        this.contractor = contractor;
    }

    public String getCompanyType() {
        return companyType;
    }

    public void setCompanyType(String companyType) {
        this.companyType = companyType;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public String getMotorCard() {
        return motorCard;
    }

    public void setMotorCard(String motorCard) {
        this.motorCard = motorCard;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getMotorType() {
        return motorType;
    }

    public void setMotorType(int motorType) {
        this.motorType = motorType;
    }

    public String getCapacity() {
        return capacity;
    }

    public void setCapacity(String capacity) {
        this.capacity = capacity;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getVehicleEnginenol() {
        return vehicleEnginenol;
    }

    public void setVehicleEnginenol(String vehicleEnginenol) {
        this.vehicleEnginenol = vehicleEnginenol;
    }

    public String getVehiclelicNo() {
        return vehiclelicNo;
    }

    public void setVehiclelicNo(String vehiclelicNo) {
        this.vehiclelicNo = vehiclelicNo;
    }

    public String getCarLong() {
        return carLong;
    }

    public void setCarLong(String carLong) {
        this.carLong = carLong;
    }

    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType = carType;
    }

    public String getVerifyCode() {
        return verifyCode;
    }

    public void setVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public String getPicIdCardF() {
        return picIdCardF;
    }

    public void setPicIdCardF(String picIdCardF) {
        this.picIdCardF = picIdCardF;
    }

    public String getPicIdCardB() {
        return picIdCardB;
    }

    public void setPicIdCardB(String picIdCardB) {
        this.picIdCardB = picIdCardB;
    }

    public String getPicTravelLicense() {
        return picTravelLicense;
    }

    public void setPicTravelLicense(String picTravelLicense) {
        this.picTravelLicense = picTravelLicense;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setOpenAddress(String openAddress) {
        this.openAddress = openAddress;
    }

    public void setOpenChannel(String openChannel) {
        this.openChannel = openChannel;
    }

    public void setOpenApp(String openApp) {
        this.openApp = openApp;
    }

    /**
     * Byte overload: stores the signed decimal text, so (byte) 22 becomes "22" and (byte) 200,
     * which wraps to -56, becomes "-56". A byte argument selects this overload, a String the
     * other.
     */
    public void setCardType(byte cardType) {
        this.cardType = String.valueOf(cardType);
    }

    /**
     * Ordinals are Person 0 and Company 1.
     */
    public enum UserType {
        Person, Company
    }

    /**
     * Single constant IdCard, ordinal 0.
     */
    public enum CertificatesType {
        IdCard
    }

    public enum Sex {
        Male("\u7537"), Female("\u5973");

        /**
         * Text matched by getOrdinalByDisplayText; reordering the constants changes the ordinals
         * it returns.
         */
        public final String displayText;

        Sex(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Exact, case-sensitive match in declaration order: Female's displayText gives 1; any
         * other text, or null, for which equals is false, gives 0, the same as Male.
         */
        public static int getOrdinalByDisplayText(String text) {
            for (Sex sex : values()) {
                if (sex.displayText.equals(text)) {
                    return sex.ordinal();
                }
            }
            return 0;
        }
    }

    public enum MotorType {
        Car("\u5ba2\u8f66"), Truck("\u8d27\u8f66");

        public final String displayText;

        MotorType(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Truck's displayText gives 1; unmatched or null text gives 0, the same as Car.
         */
        public static int getOrdinalByDisplayText(String text) {
            for (MotorType type : values()) {
                if (type.displayText.equals(text)) {
                    return type.ordinal();
                }
            }
            return 0;
        }
    }

    public enum CompanyType {
        Enterprise("\u4f01\u4e1a"), Individual("\u4e2a\u4f53\u5de5\u5546\u6237"), Institution("\u673a\u5173\u4e8b\u4e1a\u5355\u4f4d");

        public final String displayText;

        CompanyType(String displayText) {
            this.displayText = displayText;
        }

        /**
         * Individual's displayText gives 1 and Institution's gives 2; no match or null gives 0,
         * the same as Enterprise.
         */
        public static int getOrdinalByDisplayText(String text) {
            for (CompanyType type : values()) {
                if (type.displayText.equals(text)) {
                    return type.ordinal();
                }
            }
            return 0;
        }
    }

    /**
     * colorInt is set explicitly, 0 to 5 in declaration order, so it equals ordinal() for now;
     * both lookups use colorInt, so renumbering changes their results while reordering alone does
     * not.
     */
    public enum Color {
        Blue(0, "\u84dd\u8272"), Yellow(1, "\u9ec4\u8272"), Black(2, "\u9ed1\u8272"), White(3, "\u767d\u8272"),
        GradientGreen(4, "\u6e10\u53d8\u7eff\u8272"), YellowGreen(5, "\u9ec4\u7eff\u53cc\u62fc\u8272");

        public final int colorInt;
        public final String displayText;

        Color(int colorInt, String displayText) {
            this.colorInt = colorInt;
            this.displayText = displayText;
        }

        /**
         * getDisplayText(3) returns White's text; any int outside 0 to 5 returns an empty string.
         */
        public static String getDisplayText(int colorInt) {
            for (Color color : values()) {
                if (color.colorInt == colorInt) {
                    return color.displayText;
                }
            }
            return "";
        }

        /**
         * Returns colorInt rather than ordinal(): YellowGreen's text gives 5, and no match or null
         * gives 0, Blue's value.
         */
        public static int getOrdinalByDisplayText(String text) {
            for (Color color : values()) {
                if (color.displayText.equals(text)) {
                    return color.colorInt;
                }
            }
            return 0;
        }
    }
}
