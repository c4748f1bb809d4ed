// Stand-in for the plug-in commons library's ResultSessionModel: the host session (sid, st, tk).
package com.solnorix.plugincommons.auth;

public class ResultSessionModel {

    private long sid;
    private String st;
    private String tk;

    public long getSid() {
        return sid;
    }

    public String getSt() {
        return st;
    }

    public String getTk() {
        return tk;
    }
}
