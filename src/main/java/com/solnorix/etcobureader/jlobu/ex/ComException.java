package com.solnorix.etcobureader.jlobu.ex;

/**
 * Thrown when a frame cannot be built from the given title or content.
 */
public class ComException extends Exception {

    public ComException(String message) {
        super(message);
    }
}
