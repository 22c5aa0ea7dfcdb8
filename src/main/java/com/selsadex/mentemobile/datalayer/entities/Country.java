/*
 * Pairs a country ID with a name. toString returns only the name, which is what adapters display.
 */
package com.selsadex.mentemobile.datalayer.entities;

public class Country {

    private int CountryID;
    private String Name;

    public Country(int countryID, String name) {
        CountryID = countryID;
        Name = name;
    }

    public String toString() {
        return Name;
    }
}
