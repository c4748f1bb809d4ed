/*
 * Equality and hash use only companyName and adminUserName, so objects differing only in
 * checkVerifyCodeTime count as duplicates in a set.
 */
package com.solnorix.etc.model.entities;

import android.text.TextUtils;

import java.io.Serializable;

public class VerifyCodeDao implements Serializable {
    public String companyName;
    public String adminUserName;
    public long checkVerifyCodeTime;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VerifyCodeDao)) {
            return false;
        }
        VerifyCodeDao other = (VerifyCodeDao) o;
        return TextUtils.equals(companyName, other.companyName) && TextUtils.equals(adminUserName, other.adminUserName);
    }

    /**
     * Joins the names with "_": ("A", "b") hashes as "A_b"; null names become "null", so equal
     * objects, nulls included, hash alike.
     */
    @Override
    public int hashCode() {
        return (companyName + "_" + adminUserName).hashCode();
    }
}
