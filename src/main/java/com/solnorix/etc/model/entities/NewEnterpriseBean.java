/*
 * Serializable holder of admin id and company contact strings; SearchEnterpriseBean nests it as
 * its company field.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class NewEnterpriseBean implements Serializable {
    public String adminId;
    public String fullName;
    public String email;
    public String mobile;
    public String legalPerson;
}
