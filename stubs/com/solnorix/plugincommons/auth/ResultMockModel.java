// Stand-in for the plug-in commons library's ResultMockModel: the host reply envelope
// {"status","msg","data"} with data as JSON text.
package com.solnorix.plugincommons.auth;

public class ResultMockModel {

    private int status;
    private String msg;
    private String data;

    public int getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }
}
