/*
 * Pairs an Admin holding one id with a NewEnterpriseBean; both are Serializable, so the pair
 * serializes whole.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class SearchEnterpriseBean implements Serializable {
    public Admin admin;
    public NewEnterpriseBean company;

    public static class Admin implements Serializable {
        public String id;
    }
}
