// Stand-in for the host client library's RespModel: the host's reply envelope.
package com.solnorix.host.client.model;

public class RespModel<T> {

    public int status;
    public String msg;
    public String data;
}
