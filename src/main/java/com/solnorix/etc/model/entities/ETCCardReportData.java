/*
 * Serializable report of one request. The constructor sets url and api, and the status, error,
 * time, throwable and uuid fields are assigned directly afterwards.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class ETCCardReportData implements Serializable {
    public String url;
    public String api;
    public String fr;
    public String param;
    public int httpStatusCode;
    public String errorCode;
    public String errorMsg;
    public long time;
    public Throwable throwable;
    public String uuid;

    public ETCCardReportData(String url, String api) {
        this.url = url;
        this.api = api;
    }
}
