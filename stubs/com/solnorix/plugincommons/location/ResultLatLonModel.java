// Stand-in for the plug-in commons library's ResultLatLonModel: the host's location reply.
package com.solnorix.plugincommons.location;

public class ResultLatLonModel {

    public double lat;
    public double lon;
    public String province;
    public String city;
    public String formattedAddress;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getPrinvice() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
