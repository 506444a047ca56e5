package com.peldalio.fuelbookshared.model;

/**
 * Position of a service location, as Gson reads it into TMServiceLocation.
 */
public class TMServiceLocationGeoLocation {
}
