/*
 * Holds one status string parsed from the query-opened reply; Serializable.
 */
package com.solnorix.etc.guangdong;

import java.io.Serializable;

public class GdOpenInfo implements Serializable {
    public String status;
}
