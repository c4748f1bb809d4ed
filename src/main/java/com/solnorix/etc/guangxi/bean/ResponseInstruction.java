/*
 * Serializable holder of two public strings, instructions and code, null until set.
 */
package com.solnorix.etc.guangxi.bean;

import java.io.Serializable;

public class ResponseInstruction implements Serializable {

    public String instructions;

    public String code;

}
