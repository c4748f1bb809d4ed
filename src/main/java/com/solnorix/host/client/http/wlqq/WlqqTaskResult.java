package com.solnorix.host.client.http.wlqq;

/**
 * Outcome kinds of a host request. EtcTaskRunner maps Status to its TaskResult.Status by ordinal,
 * so both enums keep the same order.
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
