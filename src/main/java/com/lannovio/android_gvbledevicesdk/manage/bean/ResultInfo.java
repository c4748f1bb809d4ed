package com.lannovio.android_gvbledevicesdk.manage.bean;

/**
 * Result of a DeviceManager call: code 0 is success, data and message describe it.
 */
public class ResultInfo {
    private int code;
    private String data;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
