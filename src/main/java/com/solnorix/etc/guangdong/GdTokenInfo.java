/*
 * Reply model for GetTokenTask: public String fields receive the token request's values, next to
 * one local boolean flag.
 */
package com.solnorix.etc.guangdong;

import java.io.Serializable;

public class GdTokenInfo implements Serializable {
    public String status;
    public String errorMsg;

    public String respCode;
    public String msg;
    public String tokenCode;
    public String listNo;
    public String serverRandom;
    public String signData;
    public String macKey;
    public String macKeyMac;
    public String workKey;
    public String workKeyMac;
    public String systemTime;
    public String validityTime;

    /**
     * A boolean flag that starts false on each new instance.
     */
    public boolean check0314 = false;

}
