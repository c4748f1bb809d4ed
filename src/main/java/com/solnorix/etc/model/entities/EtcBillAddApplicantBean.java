/*
 * Serializable applicant record whose fields are all public, with no accessors: personal, address,
 * spouse, contact and photo fields as strings, plus carNum and needAddMaterial as ints that read 0
 * until set. SelectApplicantAdapter shows applyName, mobile and applyIdCard of each one in its
 * rows.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class EtcBillAddApplicantBean implements Serializable {
    public String id;
    public String companyId;
    public String applyName;
    public String applyIdCard;
    public String mobile;
    public String gender;
    public String nation;
    public String birthday;
    public String address;
    public String addressForEtc;
    public String government;
    public String expireDate;
    public String isMarried;
    public String spouseName;
    public String spouseMobile;
    public String firstContName;
    public String firstContMobile;
    public String secondContName;
    public String secondContMobile;
    public String productType;
    public String applyIdCardPhotoFront;
    public String applyIdCardPhotoBack;
    public String bankCardPhotoFront;
    public String spouseIdCardPhotoFront;
    public String spouseIdCardPhotoBack;
    public String spouseGuaranteeLetter;
    public String spouseSignGuaranteeLetterPhoto;
    public int carNum;
    public int needAddMaterial;
}
