// Stand-in for the AiSiTe OBU SDK (com.aitesiwagz): result of the last APDU (0 = 9000, else the status word or a link error).
package com.aitesiwagz.bean;

public class ReturnStatus {
    private final int status;
    private final String errString;

    public ReturnStatus(int status, String errString) {
        this.status = status;
        this.errString = errString;
    }

    public int getStatus() {
        return status;
    }

    public String getErrString() {
        return errString;
    }
}
