/*
 * Serializable pair of vehicle type and color lists; the constructor stores the given list
 * references, so outside edits show here.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;
import java.util.List;

public class VehicleSearchParams implements Serializable {
    public List<VehicleType> vehicleTypes;
    public List<String> vehicleColors;

    public VehicleSearchParams(List<VehicleType> vehicleTypes, List<String> vehicleColors) {
        this.vehicleTypes = vehicleTypes;
        this.vehicleColors = vehicleColors;
    }
}
