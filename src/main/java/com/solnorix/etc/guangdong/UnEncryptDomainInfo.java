/*
 * Nested part of GdYueOpenCipherInfo, holding four string values from that reply.
 */
package com.solnorix.etc.guangdong;

import java.io.Serializable;

public class UnEncryptDomainInfo implements Serializable {

    public String mac;
    public String nextOrder;
    public String instructions;
    public String listNo;
}
