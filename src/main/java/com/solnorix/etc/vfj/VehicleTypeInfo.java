/*
 * Holds a vehicle class code as a string and an int, defaulting to "0b" and 11 until
 * getVehicleTypeInfo sets them.
 */
package com.solnorix.etc.vfj;

import java.io.Serializable;

public class VehicleTypeInfo implements Serializable {

    public String veTypeString;  //车辆类型字符串
    public int veTypeInt;//车型，十进制型

    public VehicleTypeInfo() {
        veTypeString = "0b";
        veTypeInt = 11;
    }

    
}
