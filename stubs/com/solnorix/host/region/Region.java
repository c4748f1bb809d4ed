// Stand-in for the host app's Region (a country/province/city entry of its region database).
package com.solnorix.host.region;

public class Region {

    public long id;
    public String name;
    /** Id of the enclosing region (a city's province). */
    public long parent;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getParent() {
        return parent;
    }
}
