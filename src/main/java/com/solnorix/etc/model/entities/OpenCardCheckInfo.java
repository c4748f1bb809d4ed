/*
 * Serializable holder of vanPlateColor as an int, 0 until set.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardCheckInfo implements Serializable {
    public int vanPlateColor;
}
