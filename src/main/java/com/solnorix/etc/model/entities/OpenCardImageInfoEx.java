/*
 * Serializable vehicle record with every field, id and addTime included, kept as text in public
 * fields and no accessors.
 */
package com.solnorix.etc.model.entities;

import java.io.Serializable;

public class OpenCardImageInfoEx implements Serializable {
    public String id;
    public String addTime;
    public String vanNumber;
    public String vin;
    public String model;
    public String engineNo;
    public String owner;
    public String vehicleType;
    public String useCharacter;
    public String registerDate;
    public String issueDate;
    public String vehicleAddress;
    public String vehicleFrontUrl;
}
