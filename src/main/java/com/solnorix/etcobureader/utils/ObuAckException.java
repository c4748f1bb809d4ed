package com.solnorix.etcobureader.utils;

/**
 * The OBU itself refused or failed a command (a JinYi ack status, or a JuLi "OBU_ERROR_" reply),
 * as opposed to a card status word.
 */
public class ObuAckException extends Exception {

    public ObuAckException(String message) {
        super(message);
    }
}
