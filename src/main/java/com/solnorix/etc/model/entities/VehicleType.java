/*
 * Serializable holder of one name string, the element type of VehicleSearchParams.vehicleTypes.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class VehicleType implements Serializable {
    public String name;
}
