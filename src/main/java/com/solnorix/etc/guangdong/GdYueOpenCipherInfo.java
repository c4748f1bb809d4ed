/*
 * Reply model for OpenCipherTask, nesting an UnEncryptDomainInfo beside status, type, token and
 * response strings.
 */
package com.solnorix.etc.guangdong;

import java.io.Serializable;

public class GdYueOpenCipherInfo implements Serializable {


    public String status;
    public UnEncryptDomainInfo unEncryptDomain;
    public String operType;
    public String msgType;
    public String tokenCode;
    public String respCode;
    public String respMsg;
}
