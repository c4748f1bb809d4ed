/*
 * Serializable holder of a boolean result, false until set, and an info string.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class GxChangeLevelResult implements Serializable {
    public boolean result;
    public String info;
}
