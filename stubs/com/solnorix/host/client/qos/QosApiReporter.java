// Stand-in for the host's QoS API reporter: keeps the reports in memory (no network).
package com.solnorix.host.client.qos;

import android.util.Log;

public final class QosApiReporter {

    public static class HttpReportData {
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
    }

    private QosApiReporter() {
    }

    public static void report(HttpReportData data) {
        Log.w("QosApiReporter", data.api + " " + data.errorCode + " " + data.errorMsg, data.throwable);
    }
}
