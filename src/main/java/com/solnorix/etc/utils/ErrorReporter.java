/*
 * Sends error reports to QosApiReporter from inside a Runnable handed to TaskExecutor.execute.
 * Each public method builds an ETCCardReportData whose label is either "fr->url" or the raw
 * message, fills its fields, and hands it to sendReport. sendReport copies every field into a
 * QosApiReporter.HttpReportData. When a card number is cached under CardNumber, it replaces the
 * param field, so the report is tied to that card.
 */
package com.solnorix.etc.utils;

import android.text.TextUtils;

import com.storage.cache.CacheStore;
import com.solnorix.etc.constanct.DateFormats;
import com.solnorix.etc.model.entities.ETCCardReportData;
import com.solnorix.host.client.qos.QosApiReporter;
import com.solnorix.async.TaskExecutor;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public final class ErrorReporter {

    /**
     * Nothing is sent for a null exception. Otherwise the stack trace becomes errorMsg and the
     * label joins fr and url with "->"; for example, fr "home" and url "/card" give "home->/card".
     */
    public static void reportVfjException(final Exception e, final String fr, final String url) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StringWriter trace = new StringWriter();
                PrintWriter writer = new PrintWriter(trace, true);
                if (e != null) {
                    e.printStackTrace(writer);
                    writer.flush();
                    trace.flush();
                    ETCCardReportData report = new ETCCardReportData(fr.concat("->").concat(url), "VFJService");
                    report.param = e.getMessage();
                    report.errorMsg = trace.toString();
                    Object cardNumber = CacheStore.getObject("CardNumber");
                    if (cardNumber != null) {
                        report.param = cardNumber + "";
                    }
                    sendReport(report);
                }
            }
        });
    }

    /**
     * Same as reportVfjException, except that the report is tagged ShanxiService instead of
     * VFJService.
     */
    public static void reportShanxiException(final Exception e, final String fr, final String url) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                StringWriter trace = new StringWriter();
                PrintWriter writer = new PrintWriter(trace, true);
                if (e != null) {
                    e.printStackTrace(writer);
                    writer.flush();
                    trace.flush();
                    ETCCardReportData report = new ETCCardReportData(fr.concat("->").concat(url), "ShanxiService");
                    report.param = e.getMessage();
                    report.errorMsg = trace.toString();
                    Object cardNumber = CacheStore.getObject("CardNumber");
                    if (cardNumber != null) {
                        report.param = cardNumber + "";
                    }
                    sendReport(report);
                }
            }
        });
    }

    private static void sendReport(ETCCardReportData report) {
        QosApiReporter.HttpReportData httpBean = new QosApiReporter.HttpReportData();
        httpBean.url = report.url;
        httpBean.api = report.api;
        httpBean.fr = report.fr;
        httpBean.param = report.param;
        httpBean.httpStatusCode = report.httpStatusCode;
        httpBean.errorCode = report.errorCode;
        httpBean.errorMsg = report.errorMsg;
        httpBean.time = report.time;
        httpBean.throwable = report.throwable;
        httpBean.uuid = report.uuid;

        // String concatenation turns a null param into the text "null" before the upload.
        httpBean.param += "";

        QosApiReporter.report(httpBean);
    }

    /**
     * The formatted current time plus "-->" is appended to msg, and errorMsg is left unset when
     * msg is empty. The report is sent only when a card number is cached; otherwise it is dropped.
     */
    public static void reportHttpFailure(final String msg, final String fr, final String url, final int code) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String time = DateFormats.secondFormat.format(new Date()) + "-->";
                ETCCardReportData report = new ETCCardReportData(fr.concat("->").concat(url), "VFJService");
                report.param = "";
                report.httpStatusCode = code;
                if (!TextUtils.isEmpty(msg)) {
                    report.errorMsg = msg.concat(time);
                }
                Object cardNumber = CacheStore.getObject("CardNumber");
                if (cardNumber != null) {
                    report.param = cardNumber + "";
                    sendReport(report);
                }
            }
        });
    }

    /**
     * Uses the fixed status code 9999 and puts the time before the message. Like
     * reportHttpFailure, it sends nothing unless a card number is cached.
     */
    public static void reportMessage(final String msg) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String time = DateFormats.secondFormat.format(new Date()) + "-->";
                ETCCardReportData report = new ETCCardReportData(msg, "VFJService");
                report.param = "";
                report.httpStatusCode = 9999;
                report.errorMsg = time.concat(msg);
                Object cardNumber = CacheStore.getObject("CardNumber");
                if (cardNumber != null) {
                    report.param = cardNumber + "";
                    sendReport(report);
                }
            }
        });
    }

}
