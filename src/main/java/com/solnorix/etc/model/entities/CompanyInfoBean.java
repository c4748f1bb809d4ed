/*
 * Serializable company record with public fields only: identity, status and type codes, master and
 * licence details, two photo references and a refuseReasons list with refuseRemark.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;
import java.util.List;

public class CompanyInfoBean implements Serializable {
    public long id;
    public String companyUid;
    public int status;
    public int type;
    public String companyName;
    public String companyMaster;
    public String companyMasterCid;
    public String companyPhone;
    public String companyType;
    public String companyLicense;
    public String address;
    public String licensePhoto;
    public String cidPhoto;
    /**
     * Starts null until assigned, so check it before iterating.
     */
    public List<String> refuseReasons;
    public String refuseRemark;
}
