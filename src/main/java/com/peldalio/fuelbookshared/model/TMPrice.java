/*
 * Abstract base for JSON-backed price records, declaring the values that lists and sorting need
 * and supplying shared comparators, date formatting and staleness coloring. FUEL_RATE_SORT and
 * LESS_IFTA_SORT order by a price and break ties with DISTANCE_SORT, while QF_COMPARATOR_FOR_PRICE
 * orders by the price for one fuel type. Subclasses implement the abstract getters and call
 * getColorForDate(Calendar) and formatLastFuelDate with their own update time. Equality and
 * hashing use the id alone.
 */
package com.peldalio.fuelbookshared.model;

import android.graphics.Color;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TMPrice  extends KHRootObject {

    /**
     * A new comparator is built on each call, bound to the given fuel type.
     */
    public static Comparator<TMPrice> QF_COMPARATOR_FOR_PRICE(TMFuelFilterType filterType) {
        return new QFComparator(filterType);
    }


    /**
     * Ascending by getFuelPriceAmount, with equal amounts ordered by distance. DISTANCE_SORT is
     * declared below but is read only when compare runs, by which time class initialization has
     * set it.
     */
    public static final Comparator<TMPrice> FUEL_RATE_SORT = new Comparator<TMPrice>() {
        @Override
        public int compare(TMPrice aPrice, TMPrice bPrice) {
            int ret = 0;
            if (aPrice.getFuelPriceAmount() < bPrice.getFuelPriceAmount()) {
                ret = -1;
            } else if (aPrice.getFuelPriceAmount() > bPrice.getFuelPriceAmount()) {
                ret = 1;
            } else {
                ret = DISTANCE_SORT.compare(aPrice, bPrice);
            }
            return ret;
        }
    };

    // Prices without a known distance are sorted last
    public static final Comparator<TMPrice> DISTANCE_SORT = new Comparator<TMPrice>() {
        @Override
        public int compare(TMPrice aPrice, TMPrice bPrice) {
            int ret = 0;
            // Every case is checked before the numeric comparisons because comparisons with NaN
            // are always false; without this, an unknown distance would compare as equal to every
            // distance.
            if (Double.isNaN(aPrice.distanceAsDouble()) && Double.isNaN(bPrice.distanceAsDouble())) {
                ret = 0;
            } else if (Double.isNaN(aPrice.distanceAsDouble())) {
                ret = 1;
            } else if (Double.isNaN(bPrice.distanceAsDouble())) {
                ret = -1;
            } else if (aPrice.distanceAsDouble() < bPrice.distanceAsDouble()) {
                ret = -1;
            } else if (aPrice.distanceAsDouble() > bPrice.distanceAsDouble()) {
                ret = 1;
            }
            return ret;
        }
    };

    /**
     * Ascending by price less IFTA. A value below the threshold, such as a zero for a missing
     * price, is placed after any real price. Equal prices, and two missing ones, fall back to
     * distance.
     */
    public static final Comparator<TMPrice> LESS_IFTA_SORT = new Comparator<TMPrice>() {
        private static final double ARBITRARILY_SMALL_DOUBLE = 0.000001;
        @Override
        public int compare(TMPrice thisFuelPrice, TMPrice thatFuelPrice) {
            int ret = 0;
            // Negative values fall below the threshold as well, so they are ordered like missing
            // prices.
            if (thisFuelPrice.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE) {
                ret = thatFuelPrice.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE ? DISTANCE_SORT.compare(thisFuelPrice, thatFuelPrice) : 1;
            } else if (thatFuelPrice.getFuelPriceAmountLessIFTA() < ARBITRARILY_SMALL_DOUBLE) {
                ret = -1;
            } else if (thisFuelPrice.getFuelPriceAmountLessIFTA() < thatFuelPrice.getFuelPriceAmountLessIFTA()) {
                ret = -1;
            } else if (thisFuelPrice.getFuelPriceAmountLessIFTA() > thatFuelPrice.getFuelPriceAmountLessIFTA()) {
                ret = 1;
            } else {
                ret = DISTANCE_SORT.compare(thisFuelPrice, thatFuelPrice);
            }
            return ret;
        }
    };


    protected static final String UNKNOWN_DATE = "Unknown";

    /*
     * CONSTRUCTOR
     */
    protected TMPrice(JSONObject jsonObject) {
        super(jsonObject);
    }

    /*
     * BASE METHODS
     */
    public long getId() {
        // Returns -1 when "id" is missing or not a number, after printing the stack trace.
        long returnValue = -1;
        try {
            returnValue = getData().getLong("id");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return returnValue;
    }

    // PRICE
    public abstract double distanceAsDouble();

    public abstract String distanceAsString();

    public abstract double getFuelPriceDiesel();

    public abstract double getFuelPriceGas();

    public abstract double getFuelPriceDEF();

    public abstract double getFuelPriceCNG();

    public abstract double getFuelPriceLNG();

    public abstract double getFuelPriceAmount();

    public abstract double getFuelPriceAmountLessIFTA();

    public abstract double getFuelPriceRetail();

    public abstract double getFuelPriceSavings();

    public abstract String  getFuelPriceSavingsAsString();

    public abstract double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelFilterType);

    public abstract double getRetailFuelPriceForFuelType(TMFuelFilterType fuelFilterType);

    public abstract double getFuelPriceAmountForFuelType(TMFuelFilterType fuelFilterType);

    // LOCATION
    public abstract TMLocation getFuelPriceLocation();

    public abstract boolean isInNetwork();

    // PRICE TYPE
    public abstract boolean isLocation();

    // COLORS
    public abstract int getColorForDate();

    // DATES
    public abstract String getStringDateForLastFuelPriceUpdate();


    // HIDE PRICES
    public abstract boolean hideFuelPrices();

    // LOCATION SUBTITLES
    public abstract String getLocationSubtitleForFuelType(TMFuelFilterType fuelFilterType);

    public abstract String getSubtitleCNG();

    public abstract String getSubtitleDEF();

    public abstract String getSubtitleDiesel();

    public abstract String getSubtitleGasoline();

    public abstract String getSubtitleLNG();

    /*
     * COLOR HELPER METHODS
     */
    protected int getColorForDate(Calendar cal) {
        int ret = Color.rgb(0, 0, 0);
        Calendar currentCal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("America/New_York");
        currentCal.setTimeZone(tz);
        if (cal.get(Calendar.YEAR) < currentCal.get(Calendar.YEAR)) {
            ret = Color.rgb(255, 0, 0);
        }else if (cal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR) && cal.get(Calendar.DAY_OF_YEAR) < currentCal.get(Calendar.DAY_OF_YEAR)) {
            ret = Color.rgb(255, 0, 0);
        }
        return ret;
    }

    /*
     * DATE MANIPULATION METHODS
     */
    protected String formatLastFuelDate(Calendar cal) {
        String dateString = UNKNOWN_DATE;
        if (cal != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.US);
            sdf.setTimeZone(cal.getTimeZone());
            dateString = sdf.format(cal.getTime());
        }
        return dateString;
    }

    /**
     * Matches any TMPrice subclass with the same id, so two records whose ids both fall back to -1
     * are also equal.
     */
    @Override
    public boolean equals(Object anObject) {
        boolean equals = false;
        if (anObject instanceof TMPrice) {
            TMPrice fuelPrice = (TMPrice) anObject;
            if (fuelPrice.getId() == this.getId()) {
                equals = true;
            }
        }
        return equals;
    }

    /**
     * Consistent with equals because both use only getId.
     */
    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

    /**
     * Ascending by the price for one fuel type; equal prices return 0 with no tie-break, so a
     * stable sort keeps their input order.
     */
    private static class QFComparator implements Comparator<TMPrice> {

        private TMFuelFilterType fuelFilterType;

        public QFComparator(TMFuelFilterType fuelFilterType) {
            this.fuelFilterType = fuelFilterType;
        }

        @Override
        public int compare(TMPrice locationA, TMPrice locationB) {
            int ret = 0;
            if (locationA.getFuelPriceAmountForFuelType(fuelFilterType) < locationB.getFuelPriceAmountForFuelType(fuelFilterType)) {
                ret = -1;
            } else if (locationA.getFuelPriceAmountForFuelType(fuelFilterType) > locationB.getFuelPriceAmountForFuelType(fuelFilterType)) {
                ret = 1;
            }
            return ret;
        }
    }
}
