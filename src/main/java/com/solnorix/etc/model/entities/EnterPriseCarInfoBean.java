/*
 * Serializable wrapper whose list field holds CompanyCarBean records.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;
import java.util.List;

public class EnterPriseCarInfoBean implements Serializable {
    public List<CompanyCarBean> list;
}
