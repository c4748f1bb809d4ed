/*
 * Carries a method's result back to the caller as serviceCode (0 success, -1 failure, and 1 for no
 * records in readTransactionRecords), with text in serviceInfo or message.
 */
package com.solnorix.etcobureader.jlobu.service;

/**
 * 方法执行结果的包装类
 */

public class ServiceStatus2 {

    private int serviceCode;
    private String serviceInfo;

    /**
     * No setters exist, so these keep -1 and the empty string and appear only in toString.
     */
    private int obuCode;
    private String obuInfo;

    private String message;

    /**
     * Package-private, so only this package creates results; each one starts as a failure with
     * code -1 and empty text until a setter changes it.
     */
    ServiceStatus2() {
        this.obuInfo = "";
        this.serviceCode = -1;
        this.obuCode = -1;
        this.message = "";
        this.serviceInfo = "";
    }

    public int getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(int serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getServiceInfo() {
        return serviceInfo;
    }

    public void setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ServiceStatus [ServiceCode=" + serviceCode + ", ServiceInfo="
                + serviceInfo + ", ObuCode=" + obuCode + ", ObuInfo=" + obuInfo
                + ", Message=" + message + "]";
    }


}
