/*
 * Wraps one JSON price record and answers the TMPrice questions from it, reading each value by key
 * through the base class accessors. Best prices come from this object's own keys, while retail
 * prices, subtitles and coordinates come from its nested "location" object, which is wrapped in a
 * new TMLocation on every call. Savings are that retail price minus the matching best price.
 * Distance from the user is computed by KHMath and cached, with its display string, when
 * coordinates are given to the constructor or to setUserLatitudeAndLongitude; until then it stays
 * NaN and "N/A". The update time is read in the New York time zone before it is formatted or
 * turned into a color.
 */
package com.peldalio.fuelbookshared.model;

import java.util.Calendar;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHMath;

import org.json.JSONObject;

public class TMFuelPrice extends TMPrice {
    /**
     * NaN marks an unknown distance, so DISTANCE_SORT in TMPrice places such prices after every
     * price with a real distance.
     */
    private static final double DEFAULT_DISTANCE = Double.NaN;
    private static final String DEFAULT_DISTANCE_STRING = "N/A";

    /**
     * Set only by the coordinate constructor; while either is null, getLocation builds its
     * TMLocation from the JSON alone.
     */
    private Double _latitude, _longitude;
    private Double _distance;
    private String _distanceString;

    /**
     * Leaves the coordinates null, so distanceAsDouble returns NaN and distanceAsString returns
     * "N/A" until setUserLatitudeAndLongitude is called.
     */
    public TMFuelPrice(JSONObject jsonObject) {
        super(jsonObject);
        _latitude = null;
        _longitude = null;
        _distance = DEFAULT_DISTANCE;
        _distanceString = DEFAULT_DISTANCE_STRING;
    }

    /**
     * The user's coordinates are kept for getLocation and also used once here to compute the
     * cached distance to the nested location.
     */
    public TMFuelPrice(JSONObject jsonObject, double latitude, double longitude) {
        super(jsonObject);

        // Called before the coordinate fields are assigned, so this location is built from the
        // JSON alone.
        TMLocation location = getLocation();

        _latitude = latitude;
        _longitude = longitude;

        // The result is cached, so later reads of the distance do no further calculation.
        _distance = KHMath.distanceBetweenPoints(latitude, longitude, location.getLatitude(), location.getLongitude());
        // The display string is KHMath's text for the distance, with " mi" appended.
        _distanceString = KHMath.getStringFromDouble(_distance, 1) + " mi";
    }

    /**
     * Recomputes the cached distance and its string from new user coordinates, without changing
     * the coordinates that getLocation passes to TMLocation.
     */
    public void setUserLatitudeAndLongitude(double latitude, double longitude) {
        _distance = KHMath.distanceBetweenPoints(latitude, longitude, getLocation().getLatitude(), getLocation().getLongitude());
        _distanceString = KHMath.getStringFromDouble(_distance, 1) + " mi";
    }

    @Override
    public String getModelName() {
        return TMFuelPrice.class.getSimpleName();
    }

    @Override
    public String distanceAsString() {
        return _distanceString;
    }

    @Override
    public double distanceAsDouble() {
        return _distance;
    }

    /**
     * Reads the id through longValueForKey instead of the base class's getLong call; equals and
     * hashCode in TMPrice reach this override.
     */
    @Override
    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public double getCostPlusAmount() {
        return doubleValueForKey(Key.CostPlusAmount.getKeyValue());
    }

    public double getRetailLessAmount() {
        return doubleValueForKey(Key.RetailLessAmount.getKeyValue());
    }

    public double getBestPrice() {
        return doubleValueForKey(Key.BestPrice.getKeyValue());
    }

    /**
     * Amount used by FUEL_RATE_SORT and by the diesel case of getFuelPriceSavingsWithFuelType; it
     * is the same value as getBestPrice.
     */
    public double getFuelPriceAmount() {
        return getBestPrice();
    }

    public boolean isAllLocationsPrice() {
        return booleanValueForKey(Key.IsAllLocationsPrice.getKeyValue());
    }

    public String getPathwayColorCodeForCells() {
        return stringValueForKey(Key.PathwayColorCodeForCells.getKeyValue());
    }

    public String getPathwayLabel() {
        return stringValueForKey(Key.PathwayLabel.getKeyValue());
    }

    public String getKHEntityName() {
        return stringValueForKey(Key.KHEntityName.getKeyValue());
    }

    /**
     * Reads the "bestPriceLessIFTA" key; LESS_IFTA_SORT in TMPrice orders prices by this value.
     */
    @Override
    public double getFuelPriceAmountLessIFTA() {
        return doubleValueForKey(Key.FuelRateForRetailLessIFTA.getKeyValue());
    }

    public String getTimeLastUpdated() {
        return stringValueForKey(Key.TimeLastUpdated.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    /**
     * A new TMDiscountProgram is built on every call, so hideFuelPrices re-reads the nested JSON
     * each time.
     */
    public TMDiscountProgram getDiscountProgram() {
        return new TMDiscountProgram(jsonObjectForKey(Key.DiscountProgram.getKeyValue()));
    }

    /**
     * Passes the stored user coordinates to TMLocation only when both are set; otherwise the
     * location is built from the "location" JSON alone.
     */
    public TMLocation getLocation() {
        return _latitude != null && _longitude != null ? new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()), _latitude, _longitude) : new TMLocation(jsonObjectForKey(Key.Location.getKeyValue()));
    }

    /**
     * In network means the best price is strictly below retail: retail 3.50 and best 3.20 give
     * savings of 0.30, so true; equal prices give 0, so false.
     */
    @Override
    public boolean isInNetwork() {
        return getFuelPriceSavings() > 0;
    }

    /**
     * Retail comes from the nested location and the best price from this record, so each call
     * builds a new TMLocation.
     */
    @Override
    public double getFuelPriceSavings() {
        return getLocation().getFuelPriceRetail() - getBestPrice();
    }

    @Override
    public double getFuelPriceRetail() {
        return getLocation().getFuelPriceRetail();
    }

    @Override
    public String getFuelPriceSavingsAsString() {
        return KHMath.doubleToString(getFuelPriceSavings(), 3);
    }

    @Override
    public TMLocation getFuelPriceLocation() {
        return getLocation();
    }

    @Override
    public String getSubtitleCNG() {
        return getFuelPriceLocation().getSubtitleCNG();
    }

    @Override
    public String getSubtitleDEF() {
        return getFuelPriceLocation().getSubtitleDEF();
    }

    @Override
    public String getSubtitleDiesel() {
        return getFuelPriceLocation().getSubtitleDiesel();
    }

    @Override
    public String getSubtitleGasoline() {
        return getFuelPriceLocation().getSubtitleGasoline();
    }

    @Override
    public String getSubtitleLNG() {
        return getFuelPriceLocation().getSubtitleLNG();
    }

    /**
     * Diesel is the default fuel, so its price is the plain best price.
     */
    @Override
    public double getFuelPriceDiesel() {
        return getBestPrice();
    }

    @Override
    public double getFuelPriceGas() {
        return doubleValueForKey(Key.BestPriceGasoline.getKeyValue());
    }

    @Override
    public double getFuelPriceDEF() {
        return doubleValueForKey(Key.BestPriceDEF.getKeyValue());
    }

    @Override
    public double getFuelPriceCNG() {
        return doubleValueForKey(Key.BestPriceCNG.getKeyValue());
    }

    @Override
    public double getFuelPriceLNG() {
        return doubleValueForKey(Key.BestPriceLNG.getKeyValue());
    }

    /**
     * For each fuel, the location's retail rate for that fuel minus this record's best price for
     * it; for example, retail 3.50 and best 3.20 give 0.30. A null filter type makes the switch
     * throw NullPointerException.
     */
    @Override
    public double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelFilterType) {
        switch(fuelFilterType) {
            case DIESEL:
                return getFuelPriceLocation().getFuelRateForRetail() - getFuelPriceAmount();
            case GAS:
                return getFuelPriceLocation().getFuelRateForRetailGasoline() - doubleValueForKey(Key.BestPriceGasoline.getKeyValue());
            case CNG:
                return getFuelPriceLocation().getFuelRateForRetailCNG() - doubleValueForKey(Key.BestPriceCNG.getKeyValue());
            case DEF:
                return getFuelPriceLocation().getFuelRateForRetailDEF() - doubleValueForKey(Key.BestPriceDEF.getKeyValue());
            case LNG:
                return getFuelPriceLocation().getFuelRateForRetailLNG() - doubleValueForKey(Key.BestPriceLNG.getKeyValue());
            // A filter type outside these five has no best price here, so it reports no savings.
            default:
                return 0;
        }
    }

    @Override
    public double getRetailFuelPriceForFuelType(TMFuelFilterType fuelFilterType) {
        return getFuelPriceLocation().getRetailFuelPriceForFuelType(fuelFilterType);
    }

    /**
     * Retail for the type minus the savings for the type; for a type outside the five, savings are
     * 0, so the result is the retail price itself.
     */
    @Override
    public double getFuelPriceAmountForFuelType(TMFuelFilterType fuelFilterType) {
        return getFuelPriceLocation().getRetailFuelPriceForFuelType(fuelFilterType) - getFuelPriceSavingsWithFuelType(fuelFilterType);
    }

    @Override
    public String getLocationSubtitleForFuelType(TMFuelFilterType fuelFilterType) {
        return getFuelPriceLocation().getLocationSubtitleForFuelType(fuelFilterType);
    }

    /**
     * Stale update times, from a day before today in New York, come back red and others black,
     * through TMPrice.getColorForDate(Calendar).
     */
    @Override
    public int getColorForDate() {
        return getColorForDate(getLastUpdateForFuelRetailAsCalendar());
    }

    @Override
    public boolean isLocation() {
        return false;
    }

    /**
     * Hiding is decided by the nested discount program, not by this record.
     */
    @Override
    public boolean hideFuelPrices() {
        return getDiscountProgram().getHidePrices();
    }

    /**
     * The zone is set before formatting because formatLastFuelDate formats in the calendar's own
     * zone, so the text is the New York calendar date of the update.
     */
    @Override
    public String getStringDateForLastFuelPriceUpdate() {
        Calendar cal = calendarForKey(TMFuelPrice.Key.TimeLastUpdated.getKeyValue());

        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        cal.setTimeZone(tz);

        return formatLastFuelDate(cal);
    }

    /**
     * Same calendar as getStringDateForLastFuelPriceUpdate, kept in the New York zone so that the
     * day comparison in getColorForDate uses New York days on both sides.
     */
    protected Calendar getLastUpdateForFuelRetailAsCalendar() {
        Calendar cal = calendarForKey(TMFuelPrice.Key.TimeLastUpdated.getKeyValue());

        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        cal.setTimeZone(tz);

        return cal;
    }

    /**
     * Maps each value to its JSON key name; the constant name and key text differ for
     * FuelRateForRetailLessIFTA, whose key is "bestPriceLessIFTA".
     */
    private enum Key {
        Id("id"),
        CostPlusAmount("amountForCostPlus"),
        RetailLessAmount("amountForRetailLess"),
        BestPrice("bestPrice"),
        IsAllLocationsPrice("isAllLocationsPrice"),
        KHEntityName("khEntityName"),
        FuelRateForRetailLessIFTA("bestPriceLessIFTA"),
        BestPriceGasoline("bestPriceGasoline"),
        BestPriceDEF("bestPriceDEF"),
        BestPriceCNG("bestPriceCNG"),
        BestPriceLNG("bestPriceLNG"),
        TimeLastUpdated("timeLastUpdated"),
        Type("type"),
        DiscountProgram("discountProgram"),
        Location("location"),
        PathwayColorCodeForCells("pathwayColorCodeForCells"),
        PathwayLabel("pathwayLabel");

        private String _value;

        Key(String value) {
            _value = value;
        }

        public String getKeyValue() {
            return _value;
        }
    }
}
