/*
 * Holds the details of one service location and reformats the city, name and street address from
 * all caps into capitalized words when they are read. Every other getter returns its field
 * unchanged, and the services array can also be read as one comma-separated string.
 */
package com.peldalio.fuelbookshared.model;

public class TMServiceLocation {
    private  String city;
    private  Double distance;
    private  String drivingTime;
    private  TMServiceLocationHours[] hours;
    private  boolean isCtsc;
    private  boolean isctsn;
    private  boolean isFleetHq;
    private  boolean isHoursOfOperationOpen;
    private  boolean isotr;
    private  String name;
    private  String nonSig;
    private  String phone;
    private  String phoneFormatted;
    private  String[] services;
    private  String state;
    private  String streetAddress;
    private  String zip;
    private  TMServiceLocationGeoLocation geoLocation;
    private  boolean isCommercial;

    /*
     * Getters
     */

    public String getCity() {
        return reformatStringFromAllCaps(city);
    }

    /**
     * The field is a boxed Double, so a null distance makes this unboxing throw
     * NullPointerException.
     */
    public double getDistance() {
        return distance;
    }

    public String getDrivingTime() {
        return drivingTime;
    }

    public TMServiceLocationHours[] getHours() {
        return hours;
    }

    public boolean isCtsc() {
        return isCtsc;
    }

    public boolean isctsn() {
        return isctsn;
    }

    public boolean isFleetHq() {
        return isFleetHq;
    }

    public boolean isHoursOfOperationOpen() {
        return isHoursOfOperationOpen;
    }

    public boolean isotr() {
        return isotr;
    }

    public String getName() {
        return reformatStringFromAllCaps(name);
    }

    public String getNonSig() {
        return nonSig;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneFormatted() {
        return phoneFormatted;
    }

    public String[] getServices() {
        return services;
    }

    public String getState() {
        return state;
    }

    public String getStreetAddress() {
        return reformatStringFromAllCaps(streetAddress);
    }

    public String getZip() {
        return zip;
    }

    public TMServiceLocationGeoLocation getGeoLocation() {
        return geoLocation;
    }

    public boolean isCommercial() {
        return isCommercial;
    }

    /**
     * Appends ", " after each service and then cuts the last two characters: ["Tires", "Wash"]
     * gives "Tires, Wash". A null or empty array gives "", and a null element appears as "null".
     */
    public String getServicesAsCommaSeparatedString() {
        String ret = "";
        if (services != null && services.length > 0) {
            for (int i = 0; i< services.length; i++) {
                String service = services[i];
                ret +=  service + ", ";
            }
            ret = ret.substring(0, ret.length() - 2);
        }

        return ret;
    }

    /**
     * Lowercases with the default locale, splits on single spaces and capitalizes the first letter
     * of each word. Words shorter than two characters are dropped, so "MAIN ST N" gives "Main St",
     * and the empty pieces that doubled spaces produce are dropped too. A null input throws
     * NullPointerException.
     */
    private String reformatStringFromAllCaps(String rawString) {
        String[] words = rawString.toLowerCase().split(" ");
        String label = "";
        for (int i = 0; i < words.length; i++){
            if (words[i].length() >= 2) {
                String word = words[i];
                label = label + word.toUpperCase().substring(0, 1) + word.substring(1, word.length()) + " ";
            }
        }
        // Removes the trailing space left after the last word; an all-dropped input stays "".
        if (label.length() > 1) {
            label = label.substring(0, label.length() - 1);
        }
        return label;
    }

}
