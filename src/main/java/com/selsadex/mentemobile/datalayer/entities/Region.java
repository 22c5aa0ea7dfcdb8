/*
 * Pairs a region ID with a name. toString returns only the name, so adapters show it.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class Region {

    private int RegionID;
    private String Name;

    public Region(int regionID, String name) {
        RegionID = regionID;
        Name = name;
    }

    public String toString() {
        return Name;
    }
}
