package com.peldalio.fuelbookshared.model;

/**
 * Opening hours of a service location, as Gson reads them into TMServiceLocation.
 */
public class TMServiceLocationHours {
}
