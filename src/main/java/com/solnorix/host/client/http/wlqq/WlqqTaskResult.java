package com.solnorix.host.client.http.wlqq;

/**
 * Outcome kinds of a host HTTP task. EtcTaskRunner maps Status to its TaskResult.Status by
 * ordinal, so the order of both enums must stay the same.
 */
public class WlqqTaskResult {

    public enum Status {
        OK,
        ERROR,
        IO_ERROR,
        JSON_ERROR,
        INTERNAL_ERROR,
        UNKNOWN_ERROR,
        DNS_ERROR,
        TIMEOUT_ERROR
    }
}
