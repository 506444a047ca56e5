/*
 * Wraps a single location record held as JSON and exposes its fields through typed getters that
 * look values up by the JSON names held in the Key enum, using the read helpers inherited from
 * TMPrice. The constructor hands the source object to TMPrice first, and the distance fields are
 * then computed from the record's own latitude and longitude against a caller-supplied position.
 * Timestamps are read as calendars, moved to the America/New_York zone and turned into display
 * text, either a dated form or a relative "N mins ago" style phrase for parking updates. Fuel
 * price and subtitle queries are routed by fuel filter type, with diesel as the fallback. Small
 * JSON objects, each holding one or a few fields, are built for sending single-field updates back
 * under the same key names.
 */
package com.peldalio.fuelbookshared.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import net.midario.khtoolbox.foundation.KHMath;
import net.midario.khtoolbox.foundation.KHTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location variant of TMPrice. Most overrides answer price questions from this record's own retail
 * fields, and the savings overrides return zero.
 */
public class TMLocation extends TMPrice {

    /**
     * Text returned by getParkingDateFormattedString when there is no parking timestamp or it is
     * more than MAX_MINUTES_AGO old.
     */
    public static final String NEVER_UPDATED_OR_OLD = "too long ago";
    /**
     * Sentinel passed as the fallback when reading parking spots and parking status, and then
     * tested for in getParkingSpotsAvailable to choose UKNOWN_SPOTS_AVAILABLE.
     */
    public static final int    NO_PARKING_INFORMATION = -1;

    /**
     * NaN marks "distance not computed", which is the state after the constructor that takes no
     * user position.
     */
    private static final double DEFAULT_DISTANCE = Double.NaN;
    private static final String DEFAULT_DISTANCE_STRING = "N/A";

    /**
     * Upper bound, 480 minutes, for showing an "hours ago" parking phrase. Older updates fall back
     * to NEVER_UPDATED_OR_OLD.
     */
    private static final int MAX_MINUTES_AGO = 8 * 60; // 8 hours

    /**
     * Phrase fragments joined with a count by getParkingDateFormattedString, for example "1 minute
     * ago" or "3 hours ago".
     */
    public static final String UKNOWN_SPOTS_AVAILABLE = "unknown";
    public static final String SECONDS_AGO = "secs ago";
    public static final String MINUTE_AGO = "minute ago";
    public static final String MINUTES_AGO = "mins ago";
    public static final String HOUR_AGO = "hour ago";
    public static final String HOURS_AGO = "hours ago";
    public static final String TODAY = "Today";
    public static final String YESTERDAY = "Yesterday";

    /**
     * Maps each field of the location JSON to its wire name. Several constant names differ from
     * their JSON names (Has24HourShop reads "hasShopOpen24Hrs", ChekSiteType reads
     * "tChekSiteType"), so lookups must go through getKeyValue and never through name().
     */
    public enum Key {
        Id
                ( "id" ),
        Type
                ( "type" ),
        Address
                ( "address" ),
        CostDiscount
                ( "amountForCostDiscount" ),
        RetailDiscount
                ( "amountForRetailDiscount" ),
        City
                ( "city" ),
        CountryCode
                ( "countryCode" ),
        FaxNumber
                ( "faxNumber" ),
        FuelRateForEstimatedCost
                ( "fuelRateForEstimatedCost" ),
        FuelRateForRetail
                ( "fuelRateForRetail" ),
        FuelRateForRetailLessIFTA
                ( "fuelRateForRetailLessIFTA" ),
        FuelRateForRetailGasoline
                ( "fuelRateForRetailGasoline" ),
        FuelRateForRetailDEF
                ( "fuelRateForRetailDEF" ),
        FuelRateForRetailCNG
                ( "fuelRateForRetailCNG" ),
        FuelRateForRetailLNG
                ( "fuelRateForRetailLNG" ),

        SubtitleDiesel
                ( "subtitleDiesel" ),
        SubtitleGasoline
                ( "subtitleGasoline" ),
        SubtitleDEF
                ( "subtitleDEF" ),
        SubtitleCNG
                ( "subtitleCNG" ),
        SubtitleLNG
                ( "subtitleLNG" ),
        HasTransfund
                ( "hasTransFund" ),
        HasVoyager
                ( "hasVoyager" ),
        HasWrightExpress
                ( "hasWrightExpress" ),

        /**
         * HasDiesel further down carries the same JSON name, so hasDieselFuel() and hasDiesel()
         * both read one field.
         */
        HasDieselFuel
                ( "hasDieselFuel" ),
        HasGasoline
                ( "hasGasoline" ),
        HasDEF
                ( "hasDEF" ),
        HasLNG
                ( "hasLNG" ),
        HasBioDiesel
                ( "hasBioDiesel" ),

        HasAmex
                ( "hasAmex" ),
        HasDiscover
                ( "hasDiscover" ),
        HasVisaMC
                ( "hasVisaMC" ),
        HasCatScale
                ( "hasCATScale" ),
        HasComdata
                ( "hasComdata" ),
        HasDeli
                ( "hasDeli" ),
        HasEFS
                ( "hasEFS" ),
        HasFastFood
                ( "hasFastFood" ),
        HasFedEx
                ( "hasFedEx" ),
        HasUPS
                ( "hasUPS" ),
        HasFleetOne
                ( "hasFleetOne" ),
        HasFreshProduce
                ( "hasFreshProduce" ),
        HasFuelMan
                ( "hasFuelMan" ),
        HasLoadBoard
                ( "hasLoadBoard" ),
        HasMajorRepair
                ( "hasMajorRepair" ),
        HasMinorRepair
                ( "hasMinorRepair" ),
        HasMinorWelding
                ( "hasMinorWelding" ),
        HasMultiService
                ( "hasMultiService" ),
        HasACReeferRepair
                ( "hasACReeferRepair" ),
        HasPermits
                ( "hasPermits" ),
        HasRVGasoline
                ( "hasRVGasoline" ),
        HasRVsWelcome
               ( "hasRVsWelcome" ),
        HasSafeHavenHazmat
                ( "hasSafeHavenHazmat" ),
        Has24HourShop
                ( "hasShopOpen24Hrs" ),
        HasTCH
                ( "hasTCH" ),
        HasTChek
                ( "hasTChek" ),
        HasTireRepair
                ( "hasTireRepair" ),
        HasNewTires
                ( "hasTiresNew" ),
        HasUsedTires
                ( "hasTiresUsed" ),
        HasTowing
                ( "hasTowing" ),
        HasTrailerWash
                ( "hasTrailerWash" ),
        HasTripPak
                ( "hasTripPak" ),
        HasTruckWash
                ( "hasTruckWash" ),
        HasWifi
                ( "hasWiFi" ),
        DisableFuelPriceManagement
                ( "disableFuelPriceManagement" ),
        DisableParkingManagement
            ( "disableParkingManagement" ),
        /**
         * The JSON name "parkingOnlyUpdatedByManagers" is read by isParkingUpdateByManagementOnly.
         */
        ParkingUpdateByManagementOnly
                ( "parkingOnlyUpdatedByManagers" ),
        HasLaundry
                ( "hasLaundry" ),
        HasTransflo
                ( "hasTransflo" ),
        HasDEFAtPump
                ( "hasDEFAtPump" ),
        HasElectricHookups
                ( "hasElectricHookups" ),
        HasCNG
                ( "hasCNG" ),
        HasFastFoodAAandW
                ( "hasFastFoodAAandW" ),
        HasFastFoodBurgerKing
                ( "hasFastFoodBurgerKing" ),
        HasFastFoodMcDonalds
                ( "hasFastFoodMcDonalds" ),
        HasFastFoodPopeyes
                ( "hasFastFoodPopeyes" ),
        HasFastFoodSubway
                ( "hasFastFoodSubway" ),
        HasFastFoodTacoBell
                ( "hasFastFoodTacoBell" ),
        HasFastFoodWendys
                ( "hasFastFoodWendys" ),
        HasCoupon
                ( "hasCurrentCoupon" ),
        HasClearDiesel
                ( "hasClearDiesel" ),
        HasDiesel
                ( "hasDieselFuel" ),
        HasMiniDiesel
                ( "hasDieselMini" ),
        HasSelfDiesel
                ( "hasDieselSelf" ),
        HasDyedDiesel
                ( "hasDyedDiesel" ),
        HasEmergencyRepair
                ( "hasEmergencyRepair" ),
        HasLubes
                ( "hasLubes" ),
        HasMogas
                ( "hasMogas" ),
        HasDyedMogas
                ( "hasMogasDyed" ),
        HasMotel
                ( "hasMotel" ),
        HasParking
                ( "hasParking" ),
        HasPropane
                ( "hasPropane" ),
        HasRestaurant
                ( "hasRestaurant" ),
        HasScale
                ( "hasScale" ),
        HasShowers
                ( "hasShowers" ),
        HasStore
                ( "hasStore" ),
        KHEntityName
                ( "khEntityName" ),
        Latitude
                ( "latitude" ),
        LocationNumber
                ( "locationNumber" ),
        Longitude
                ( "longitude" ),
        MerchantNumber
                ( "merchantNumber" ),
        Name
                ( "name" ),
        NearbyHighwayDetails
                ( "nearbyHighwayDetails" ),
        ParkingLastUpdatedBy
                ( "parkingLastUpdatedBy" ),
        ParkingSpots
                ( "parkingSpots" ),
        ParkingStatus
                ( "parkingStatus" ),
        LastTimeParkingStatusUpdated
                ( "timeParkingStatusUpdated" ),
        TimeServicesLastUpdated
                ( "timeServicesLastUpdated" ),
        PhoneNumber
                ( "phoneNumber" ),
        PhoneOther
                ( "phoneOther" ),
        PostalCode
                ( "postalCode" ),
        State
                ( "state" ),
        ChekSiteType
                ( "tChekSiteType" ),
        LastUpdateForFuelEstimate
                ( "timeLastUpdatedForFuelRateForEstimatedCost" ),
        LastUpdateForFuelRetail
                ( "timeLastUpdatedForFuelRateForRetail" ),
        TimeZoneName
                ( "timeZoneName" ),
        Website
                ( "website" ),
        HighwayDirection1
                ( "xHighwayDirection1" ),
        HighwayDirection2
                ( "xHighwayDirection2" ),
        HighwayNumber1
                ( "xHighwayNumber1" ),
        HighwayNumber2
                ( "xHighwayNumber2" ),
        HighwayType1
                ( "xHighwayType1" ),
        HighwayType2
                ( "xHighwayType2" ),
        LocatorNumber1
                ( "xLocatorNumber1" ),
        LocatorNumber2
                ( "xLocatorNumber2" ),
        LocatorSuffix1
                ( "xLocatorSuffix1" ),
        LocatorSuffix2
                ( "xLocatorSuffix2" ),
        LocatorType1
                ( "xLocatorType1" ),
        LocatorType2
                ( "xLocatorType2" ),
        StateSortCode1
                ( "xStateSortCode1" ),
        StateSortCode2
                ( "xStateSortCode2" ),
        Chain
                ("chain"),
        Coupons
                ("currentCoupons"),
        LocationServices
                ("locationServices"),
        IsInNetwork
            ("isInNetwork"),
        RequiresFuelPriceUpdate
                ("requiresFuelPriceUpdate");

        /**
         * JSON field name for this constant, set once by the constructor and returned by
         * getKeyValue.
         */
        private String _value;

        Key ( String value ) { _value = value; }
        public String getKeyValue () { return _value; }
    }

    /**
     * Distance from the last user position given, and its display text. The two are always
     * assigned together, so the text matches the number.
     */
    private double _distance;
    private String _distanceString;

    /**
     * Used when no user position is known. distanceAsDouble then gives NaN and distanceAsString
     * gives "N/A" until setUserLatitudeAndLongitude is called.
     */
    public TMLocation ( JSONObject source ) {
        super ( source );

        _distance =  DEFAULT_DISTANCE;
        _distanceString =  DEFAULT_DISTANCE_STRING;
    }

    /**
     * super(source) has to run before the distance line, because getLatitude and getLongitude read
     * from the JSON that TMPrice now holds.
     */
    public TMLocation ( JSONObject source, double latitude, double longitude ) {
        super ( source );

        _distance = KHMath.distanceBetweenPoints ( latitude, longitude, getLatitude (), getLongitude () );
        // The distance is formatted by KHMath with argument 1 and suffixed " mi". The savings text
        // below uses argument 3.
        _distanceString = KHMath.getStringFromDouble ( _distance, 1 ) + " mi";
    }

    /**
     * Recomputes both distance fields when the user's position changes. The location's own
     * coordinates are read again from JSON on every call.
     */
    public void setUserLatitudeAndLongitude ( double latitude, double longitude ) {
        _distance = KHMath.distanceBetweenPoints ( latitude, longitude, getLatitude (), getLongitude () );
        _distanceString = KHMath.getStringFromDouble ( _distance, 1 ) + " mi";
    }

    /**
     * Two locations are equal when their ids match as primitive longs, whatever their other fields
     * hold. Null and any object that is not a TMLocation give false.
     */
    @Override
    public boolean equals ( Object o ) {

        boolean result = false;

        if ( o != null ) {

            if ( o instanceof TMLocation ) {
                TMLocation tmLocation = ( ( TMLocation )o );

                if ( tmLocation.getId () == this.getId () ) {

                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public boolean isLocation () { return true; }

    /**
     * A location is its own fuel price location, so callers that ask a TMPrice for its location
     * get this instance back.
     */
    @Override
    public TMLocation getFuelPriceLocation () {
        return this;
    }

    @Override
    public String distanceAsString () { return _distanceString; }

    @Override
    public double distanceAsDouble () { return _distance; }

    /**
     * Reports in-network when getFuelPriceSavings is above 0.001. The float literal is widened to
     * double, so a saving of 0.0005 counts as not in network. Each call also writes the savings
     * value to the debug log.
     */
    @Override
    public boolean isInNetwork() {
        double savings = getFuelPriceSavings();
        Log.d("TMLocation", "isInNetwork getFuelPriceSavings(): " + savings);
        return savings > 0.001f;
    }

    /**
     * Uses the class literal rather than getClass(), so the result is "TMLocation" even for a
     * subclass instance.
     */
    @Override
    public String getModelName () {
        return TMLocation.class.getSimpleName ();
    }

    /**
     * The generic price amount is the retail rate. getFuelPriceAmountLessIFTA below reads a
     * separate key.
     */
    @Override
    public double getFuelPriceAmount () {
        return getFuelRateForRetail ();
    }

    /**
     * Formats the savings value with KHMath using argument 3.
     */
    @Override
    public String getFuelPriceSavingsAsString () {
        return KHMath.getStringFromDouble ( getFuelPriceSavings (), 3 );
    }

    /**
     * Delegates to the formatted retail-update date, which is shown in New York time.
     */
    @Override
    public String getStringDateForLastFuelPriceUpdate () {
        return getLastUpdateForFuelRetail ();
    }

    /**
     * Reads the id through the inherited long accessor. equals and getIdJson both depend on this
     * value.
     */
    @Override
    public long getId () {
        return longValueForKey ( Key.Id.getKeyValue () );
    }
    public String getType () { return stringValueForKey ( Key.Type.getKeyValue () ); }
    public String getAddress () { return stringValueForKey ( Key.Address.getKeyValue () );
    }
    public double getCostDiscount () { return doubleValueForKey ( Key.CostDiscount.getKeyValue () );
    }
    public double getRetailDiscount () { return doubleValueForKey ( Key.RetailDiscount.getKeyValue () );
    }
    public String getCity () { return stringValueForKey ( Key.City.getKeyValue () ); }
    public String getCountryCode () { return stringValueForKey ( Key.CountryCode.getKeyValue () );
    }
    public String getFaxNumber () { return stringValueForKey ( Key.FaxNumber.getKeyValue () );
    }

    public double getFuelRateForEstimatedCost () { return doubleValueForKey ( Key.FuelRateForEstimatedCost.getKeyValue () );
    }
    /**
     * Retail rate. getFuelPriceAmount, getFuelPriceRetail and, through that, getFuelPriceDiesel
     * all resolve to this field.
     */
    public double getFuelRateForRetail () { return doubleValueForKey ( Key.FuelRateForRetail.getKeyValue () );
    }
    public double getFuelRateForRetailGasoline () {return doubleValueForKey ( Key.FuelRateForRetailGasoline.getKeyValue () );}
    public double getFuelRateForRetailDEF () {return doubleValueForKey ( Key.FuelRateForRetailDEF.getKeyValue () );}
    public double getFuelRateForRetailCNG () {return doubleValueForKey ( Key.FuelRateForRetailCNG.getKeyValue () );}
    public double getFuelRateForRetailLNG () {return doubleValueForKey ( Key.FuelRateForRetailLNG.getKeyValue () );}
    public boolean hasCoupons () {return booleanValueForKey ( Key.HasCoupon.getKeyValue () );}
    public boolean hasClearDiesel () {return booleanValueForKey ( Key.HasClearDiesel.getKeyValue () );}
    /**
     * Reads "hasDieselFuel", the same field as hasDieselFuel().
     */
    public boolean hasDiesel () {return booleanValueForKey ( Key.HasDiesel.getKeyValue () );}
    public boolean hasGasoline () {return booleanValueForKey ( Key.HasGasoline.getKeyValue () );}
    public boolean hasDEF () {return booleanValueForKey ( Key.HasDEF.getKeyValue () );}
    public boolean hasLNG () {return booleanValueForKey ( Key.HasLNG.getKeyValue () );}
    public boolean hasCNG () {return booleanValueForKey ( Key.HasCNG.getKeyValue () );}
    public boolean hasBioDiesel () {return booleanValueForKey ( Key.HasBioDiesel.getKeyValue () );}
    public boolean hasMiniDiesel () {return booleanValueForKey ( Key.HasMiniDiesel.getKeyValue () );}
    public boolean hasSelfDiesel () {return booleanValueForKey ( Key.HasSelfDiesel.getKeyValue () );}
    public boolean hasDyedDiesel () {return booleanValueForKey ( Key.HasDyedDiesel.getKeyValue () );}

    public boolean hasEmergencyRepair () {return booleanValueForKey ( Key.HasEmergencyRepair.getKeyValue () );}
    public boolean hasLubes () {return booleanValueForKey ( Key.HasLubes.getKeyValue () );}
    public boolean hasMogas () {return booleanValueForKey ( Key.HasMogas.getKeyValue () );}
    public boolean hasMogasDyed () {return booleanValueForKey ( Key.HasDyedMogas.getKeyValue () );}
    public boolean hasMotel () {return booleanValueForKey ( Key.HasMotel.getKeyValue () );}
    public boolean hasParking () {return booleanValueForKey ( Key.HasParking.getKeyValue () );}
    public boolean hasPropane () {return booleanValueForKey ( Key.HasPropane.getKeyValue() );}
    public boolean hasRestaurant () {return booleanValueForKey ( Key.HasRestaurant.getKeyValue() );}
    public boolean hasScale () {return booleanValueForKey ( Key.HasScale.getKeyValue() );}
    public boolean hasShowers () {return booleanValueForKey ( Key.HasShowers.getKeyValue() );}
    public boolean hasStore () {return booleanValueForKey ( Key.HasStore.getKeyValue() );}
    /**
     * Reads the boolean field named by the service's key, so any service key can be tested without
     * its own getter. A null service gives false without a lookup.
     */
    public boolean hasThisService ( TMService tmService ) {
        boolean result = false;

        if ( tmService != null ) {
            result = booleanValueForKey  ( tmService.getKey () );
        }

        return result;
    }
    public boolean isParkingUpdateByManagementOnly () { return booleanValueForKey ( Key.ParkingUpdateByManagementOnly.getKeyValue () );}

    public String getKHEntityName () { return stringValueForKey ( Key.KHEntityName.getKeyValue() );}
    public double getLatitude () {return doubleValueForKey ( Key.Latitude.getKeyValue() );}
    public String getLocationNumber () {return stringValueForKey ( Key.LocationNumber.getKeyValue() );}
    public double getLongitude () {return doubleValueForKey ( Key.Longitude.getKeyValue() );}
    public String getMerchantNumber () {return stringValueForKey ( Key.MerchantNumber.getKeyValue() );}

    public String getName () {return stringValueForKey ( Key.Name.getKeyValue() );}
    public String getNearbyHighwayDetails () {return stringValueForKey ( Key.NearbyHighwayDetails.getKeyValue() );}

    public String getPhoneNumber () {return stringValueForKey ( Key.PhoneNumber.getKeyValue() );}
    public String getPhoneOther () {return stringValueForKey ( Key.PhoneOther.getKeyValue() );}

    public String getPostalCode () {return stringValueForKey ( Key.PostalCode.getKeyValue() );}
    public String getState () {return stringValueForKey ( Key.State.getKeyValue() );}

    public String getTChekSiteType () {return stringValueForKey ( Key.ChekSiteType.getKeyValue() );}
    public String getLastUpdateForFuelEstimate () {return stringValueForKey ( Key.LastUpdateForFuelEstimate.getKeyValue() );}
    /**
     * Returns the raw services array as stored. Its entries are not converted.
     */
    public JSONArray getLocationServices () {return jsonArrayForKey ( Key.LocationServices.getKeyValue() );}

    /**
     * Reads the retail-update timestamp, moves it to America/New_York and hands it to the
     * inherited formatLastFuelDate. Unlike getLastUpdateForServices, there is no branch for a null
     * calendar here.
     */
    public String getLastUpdateForFuelRetail () {
        Calendar calendar = calendarForKey ( Key.LastUpdateForFuelRetail.getKeyValue() );

        // The zone is set on the calendar so that the formatting sees New York fields. The same
        // zone is used by getLastUpdateForServices and getLastUpdateForFuelRetailAsCalendar.
        TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
        calendar.setTimeZone(timeZone);

        return formatLastFuelDate ( calendar );
    }

    /**
     * Formats the services-update time as month-day-year text in New York time. If calendarForKey
     * yields null, the result is null rather than a placeholder string.
     */
    public String getLastUpdateForServices () {
        Calendar calendar = calendarForKey ( Key.TimeServicesLastUpdated.getKeyValue() );

        String result;

        if (calendar != null) {
            TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
            calendar.setTimeZone(timeZone);
            // In the "M-dd-yy" pattern the month has no leading zero, while day and year are two
            // digits each. Locale.US fixes the digit style, and the formatter gets the same zone
            // as the calendar so both agree.
            SimpleDateFormat sdf = new SimpleDateFormat("M-dd-yy", Locale.US);
            sdf.setTimeZone(timeZone);
            result = sdf.format(calendar.getTime());
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * Same calendar as getLastUpdateForFuelRetail uses, but returned unformatted so
     * getColorForDate can judge the age of the price.
     */
    protected Calendar getLastUpdateForFuelRetailAsCalendar () {
        Calendar calendar = calendarForKey ( Key.LastUpdateForFuelRetail.getKeyValue() );

        TimeZone timeZone = TimeZone.getTimeZone("America/New_York");
        calendar.setTimeZone(timeZone);

        return calendar;
    }

    /**
     * Raw stored text of the parking timestamp. getParkingDateFormattedString parses the same key
     * into a calendar instead.
     */
    public String getLastUpdateForParkingStatus () {
        return stringValueForKey ( Key.LastTimeParkingStatusUpdated.getKeyValue() );
    }
    /**
     * Turns the parking timestamp into relative text. Within the last hour the result is
     * minute-based, up to MAX_MINUTES_AGO it is hour-based, and beyond that, or when there is no
     * timestamp, it is NEVER_UPDATED_OR_OLD.
     */
    public String getParkingDateFormattedString () {
        String result = NEVER_UPDATED_OR_OLD;

        Calendar calendar = calendarForKey ( Key.LastTimeParkingStatusUpdated.getKeyValue() );

        if ( calendar != null ) {
            long parkingMillis = calendar.getTimeInMillis ();
            // The within-the-last-hour test is left to KHTime. Only its true branch gives
            // minute-level text.
            if ( KHTime.isWithinLastHour ( parkingMillis ) ) {

                Calendar timeNow = Calendar.getInstance ();
                timeNow.setTimeZone ( calendar.getTimeZone () );

                // Example: an update 25 minutes ago gives minutesAgo 25 and the text "25 mins
                // ago". An update 1 minute ago gives "1 minute ago".
                long minutesAgo = KHTime.getMinuteDelta ( parkingMillis, timeNow.getTimeInMillis () );

                // A zero minute delta means the update was less than a full minute ago, so no
                // count is shown.
                if ( minutesAgo == 0 ) {
                    result = SECONDS_AGO;
                }
                else {
                    result = "" + minutesAgo + " ";
                    result += ( minutesAgo == 1 ) ? MINUTE_AGO : MINUTES_AGO;
                }
            }
            else {
                // The outside-the-hour branch measures against the current Date. Its result is
                // compared with MAX_MINUTES_AGO below.
                long minutesAgo = KHTime.getMinuteDelta ( parkingMillis, new Date ().getTime () );
                if ( minutesAgo <= MAX_MINUTES_AGO ) {
                    // Integer division truncates, so 90 minutes gives "1 hour ago" and 150 minutes
                    // gives "2 hours ago". A delta of 481 minutes fails the check above and keeps
                    // NEVER_UPDATED_OR_OLD.
                    long hoursAgo = minutesAgo / 60;
                    result = "" + hoursAgo + " ";
                    result += ( hoursAgo == 1 )  ? HOUR_AGO : HOURS_AGO;
                }
            }
        }

        return result;
    }

    public String getTimeZone () {return stringValueForKey ( Key.TimeZoneName.getKeyValue() );}
    public String getWebsite () {return stringValueForKey ( Key.Website.getKeyValue() );}
    public String getHighwayDirection1 () {return stringValueForKey ( Key.HighwayDirection1.getKeyValue() );}
    public String getHighwayDirection2 () {return stringValueForKey ( Key.HighwayDirection2.getKeyValue() );}
    public String getHighwayNumber1 () {return stringValueForKey ( Key.HighwayNumber1.getKeyValue() );}
    public String getHighwayNumber2 () {return stringValueForKey ( Key.HighwayNumber2.getKeyValue() );}
    public String getHighwayType1 () {return stringValueForKey ( Key.HighwayType1.getKeyValue() );}
    public String getHighwayType2 () {return stringValueForKey ( Key.HighwayType2.getKeyValue() );}
    public String getLocatorNumber1 () {return stringValueForKey ( Key.LocatorNumber1.getKeyValue() );}
    public String getLocatorNumber2 () {return stringValueForKey ( Key.LocatorNumber2.getKeyValue() );}
    public String getLocatorSuffix1 () {return stringValueForKey ( Key.LocatorSuffix1.getKeyValue() );}
    public String getLocatorSuffix2 () {return stringValueForKey ( Key.LocatorSuffix2.getKeyValue() );}
    public String getLocatorType1 () {return stringValueForKey ( Key.LocatorType1.getKeyValue() );}
    public String getLocatorType2 () {return stringValueForKey ( Key.LocatorType2.getKeyValue() );}
    public String getStateSortCode1 () {return stringValueForKey ( Key.StateSortCode1.getKeyValue() );}
    public String getStateSortCode2 () {return stringValueForKey ( Key.StateSortCode2.getKeyValue() );}
    /**
     * Passes false as the fallback, in the same way the int reads below pass
     * NO_PARKING_INFORMATION.
     */
    public boolean getRequiresFuelPriceUpdate () {return booleanValueForKey (Key.RequiresFuelPriceUpdate.getKeyValue(), false );}

    /**
     * Wraps the nested chain object in a new TMChain on every call. Callers that need the chain
     * repeatedly should keep the returned instance.
     */
    public TMChain getChain () {

       return new TMChain ( jsonObjectForKey ( Key.Chain.getKeyValue() ) );
    }

    /**
     * Builds a fresh list of coupons from the nested array on each call. A missing array gives an
     * empty list, never null.
     */
    public ArrayList < TMCoupon > getCoupons () {

        ArrayList < TMCoupon > result = new ArrayList<> ();

        JSONArray coupons = jsonArrayForKey ( Key.Coupons.getKeyValue() );

        if ( coupons != null ) {

            int length = coupons.length ();

            for ( int index = 0 ; index < length ; index++ ) {

                // Entries that getJSONObject rejects are skipped, so the list can be shorter than
                // the array while keeping the order of the entries it does hold.
                try {

                    result.add( new TMCoupon ( coupons.getJSONObject ( index ) ) );
                }
                catch (JSONException e) {
                    // skip entries that are not JSON objects
                }

            }
        }

        return result;
    }

    public String getParkingLastUpdatedBy () {
        return stringValueForKey ( Key.ParkingLastUpdatedBy.getKeyValue() );
    }

    /**
     * Returns the spot count as text, for example "12". When the field is absent the fallback -1
     * is read and "unknown" is returned. A stored value of -1 gives "unknown" as well.
     */
    public String getParkingSpotsAvailable () {
        int spots = intValueForKey ( Key.ParkingSpots.getKeyValue() , NO_PARKING_INFORMATION);
        String result;
        if ( spots == NO_PARKING_INFORMATION ) {
            result = UKNOWN_SPOTS_AVAILABLE;
        }
        else {
            result = "" + spots;
        }
        return result;
    }

    /**
     * Returns -1 (NO_PARKING_INFORMATION) when the status is not present. getTMParkingStatus maps
     * the int to a TMParkingStatus.
     */
    public int getParkingStatus () { return intValueForKey ( Key.ParkingStatus.getKeyValue(), NO_PARKING_INFORMATION); }

    public TMParkingStatus getTMParkingStatus () {
        return TMParkingStatus.getStatusForIntValue ( getParkingStatus() );
    }

    /**
     * Chains status lookup and resource lookup, so a status value that the mapping does not handle
     * flows straight into getResourceId.
     */
    public int getImageResourceForParking () {
        return getTMParkingStatus ().getResourceId ();
    }

    /**
     * Builds a one-field payload carrying the status's int value under "parkingStatus". If put
     * throws, null is returned rather than a partial object.
     */
    public JSONObject toJson ( TMParkingStatus tmParkingStatus ) {
        JSONObject result = new JSONObject();

        try {
            result.put ( Key.ParkingStatus.getKeyValue(),  tmParkingStatus.getIntValue());
        } catch ( JSONException err ) {
            result = null;
        }

        return result;
    }

    /**
     * The rate goes in as the caller's string, not as a number, under the same "fuelRateForRetail"
     * name that getFuelRateForRetail reads as a double.
     */
    public JSONObject getFuelRateForRetailJson ( String fuelRate ) {
        JSONObject result = new JSONObject();

        try {
            result.put ( Key.FuelRateForRetail.getKeyValue(),  fuelRate);
        } catch ( JSONException err ) {
            result = null;
        }

        return result;
    }

    /**
     * One-field phone payload. On a JSONException the result is null.
     */
    public JSONObject getPhoneNumberJson ( String phoneNumber ) {
        JSONObject result = new JSONObject();

        try {
            result.put ( Key.PhoneNumber.getKeyValue(),  phoneNumber);
        } catch ( JSONException err ) {
            result = null;
        }

        return result;
    }

    /**
     * Spot count is sent as text, while getParkingSpotsAvailable reads the same key through the
     * int accessor.
     */
    public JSONObject getParkingSpotsJson ( String parkingSpots ) {
        JSONObject result = new JSONObject();

        try {
            result.put ( Key.ParkingSpots.getKeyValue(),  parkingSpots);
        } catch ( JSONException err ) {
            result = null;
        }

        return result;
    }

    /**
     * Writes each service's key with its Boolean flag, the same names hasThisService reads. An
     * empty map gives an empty object.
     */
    public JSONObject getServiceJson ( HashMap< TMService, Boolean > services ) {
        JSONObject result = new JSONObject();


        for ( TMService service : services.keySet () ) {
            try {
                // A put that fails drops only that service and the loop goes on. This differs from
                // the single-field builders, which return null on failure.
                result.put ( service.getKey (), services.get ( service ) );
            } catch (JSONException e) {
                // skip services that cannot be written
            }
        }


        return result;
    }

    /**
     * Id payload built from getId. On failure it is null.
     */
    public JSONObject getIdJson () {
        JSONObject result = new JSONObject();
        try {
            result.put ( Key.Id.getKeyValue(),  getId ());
        } catch ( JSONException e ) {
            result = null;
        }

        return result;
    }

    /**
     * Both coordinates go into one object. org.json rejects NaN and infinite doubles with
     * JSONException, and either failure makes the whole result null.
     */
    public JSONObject getCoordinatesJson ( double latitude, double longitude ) {

        JSONObject result = new JSONObject();
        try {
            result.put ( Key.Latitude.getKeyValue(),  latitude );
            result.put ( Key.Longitude.getKeyValue(),  longitude );
        } catch ( JSONException e ) {
            result = null;
        }

        return result;
    }

    /**
     * Rate less IFTA, read from its own field rather than derived from the retail rate.
     */
    @Override
    public double getFuelPriceAmountLessIFTA() {
        return doubleValueForKey(Key.FuelRateForRetailLessIFTA.getKeyValue());
    }

    public boolean hasAmex() { return booleanValueForKey(Key.HasAmex.getKeyValue()); }

    public boolean hasDiscover() { return booleanValueForKey(Key.HasDiscover.getKeyValue()); }

    public boolean hasVisaMC() { return booleanValueForKey(Key.HasVisaMC.getKeyValue()); }

    public boolean hasCATScale() { return booleanValueForKey(Key.HasCatScale.getKeyValue()); }

    public boolean hasComdata() { return booleanValueForKey(Key.HasComdata.getKeyValue()); }

    public boolean hasEFS() { return booleanValueForKey(Key.HasEFS.getKeyValue()); }

    public boolean hasFastFood() { return booleanValueForKey(Key.HasFastFood.getKeyValue()); }

    public boolean hasFedEx() { return booleanValueForKey(Key.HasFedEx.getKeyValue()); }

    public boolean hasUPS() { return booleanValueForKey(Key.HasUPS.getKeyValue()); }

    public boolean hasFleetOne() { return booleanValueForKey(Key.HasFleetOne.getKeyValue()); }

    public boolean hasFuelMan() { return booleanValueForKey(Key.HasFuelMan.getKeyValue()); }

    public boolean hasTransFund() { return booleanValueForKey(Key.HasTransfund.getKeyValue()); }

    public boolean hasVoyager() { return booleanValueForKey(Key.HasVoyager.getKeyValue()); }

    public boolean hasWrightExpress() { return booleanValueForKey(Key.HasWrightExpress.getKeyValue()); }

    /**
     * Reads "hasDieselFuel", the field hasDiesel() also reads.
     */
    public boolean hasDieselFuel() { return booleanValueForKey(Key.HasDieselFuel.getKeyValue()); }

    public boolean hasLoadBoard() { return booleanValueForKey(Key.HasLoadBoard.getKeyValue()); }

    public boolean hasMajorRepair() { return booleanValueForKey(Key.HasMajorRepair.getKeyValue()); }

    public boolean hasMinorRepair() { return booleanValueForKey(Key.HasMinorRepair.getKeyValue()); }

    public boolean hasMinorWelding() { return booleanValueForKey(Key.HasMinorWelding.getKeyValue()); }

    public boolean hasMultiService() { return booleanValueForKey(Key.HasMultiService.getKeyValue()); }

    public boolean hasACReeferRepair() { return booleanValueForKey(Key.HasACReeferRepair.getKeyValue()); }

    public boolean hasPermits() { return booleanValueForKey(Key.HasPermits.getKeyValue()); }

    public boolean hasRVGasoline() { return booleanValueForKey(Key.HasRVGasoline.getKeyValue()); }

    public boolean hasRVsWelcome() { return booleanValueForKey(Key.HasRVsWelcome.getKeyValue()); }

    public boolean hasSafeHavenHazmat() { return booleanValueForKey(Key.HasSafeHavenHazmat.getKeyValue()); }

    public boolean hasDeli() { return booleanValueForKey(Key.HasDeli.getKeyValue()); }

    public boolean hasFreshProduce() { return booleanValueForKey(Key.HasFreshProduce.getKeyValue()); }

    public boolean has24HourShop() { return booleanValueForKey(Key.Has24HourShop.getKeyValue()); }

    public boolean hasTCH() { return booleanValueForKey(Key.HasTCH.getKeyValue()); }

    public boolean hasTChek() { return booleanValueForKey(Key.HasTChek.getKeyValue()); }

    public boolean hasTireRepair() { return booleanValueForKey(Key.HasTireRepair.getKeyValue()); }

    public boolean hasNewTires() { return booleanValueForKey(Key.HasNewTires.getKeyValue()); }

    public boolean hasUsedTires() { return booleanValueForKey(Key.HasUsedTires.getKeyValue()); }

    public boolean hasTowing() { return booleanValueForKey(Key.HasTowing.getKeyValue()); }

    public boolean hasTrailerWash() { return booleanValueForKey(Key.HasTrailerWash.getKeyValue()); }

    public boolean hasTripPak() { return booleanValueForKey(Key.HasTripPak.getKeyValue()); }

    public boolean hasTruckWash() { return booleanValueForKey(Key.HasTruckWash.getKeyValue()); }

    public boolean hasWifi() { return booleanValueForKey(Key.HasWifi.getKeyValue()); }

    /**
     * Reads the management flags as plain booleans. Nothing in this class consults them.
     */
    public boolean disableFuelPriceManagement() { return booleanValueForKey(Key.DisableFuelPriceManagement.getKeyValue()); }

    public boolean disableParkingManagement() { return booleanValueForKey(Key.DisableParkingManagement.getKeyValue()); }

    public boolean hasLaundry() { return booleanValueForKey(Key.HasLaundry.getKeyValue()); }

    public boolean hasTransFlo() { return booleanValueForKey(Key.HasTransflo.getKeyValue()); }

    public boolean hasDEFAtPump() { return booleanValueForKey(Key.HasDEFAtPump.getKeyValue()); }

    public boolean hasElectricHookups() { return booleanValueForKey(Key.HasElectricHookups.getKeyValue()); }

    public boolean hasFastFoodAandW() { return booleanValueForKey(Key.HasFastFoodAAandW.getKeyValue()); }

    public boolean hasFastFoodBurgerKing() { return booleanValueForKey(Key.HasFastFoodBurgerKing.getKeyValue()); }

    public boolean hasFastFoodMcDonalds() { return booleanValueForKey(Key.HasFastFoodMcDonalds.getKeyValue()); }

    public boolean hasFastFoodPopeyes() { return booleanValueForKey(Key.HasFastFoodPopeyes.getKeyValue()); }

    public boolean hasFastFoodSubway() { return booleanValueForKey(Key.HasFastFoodSubway.getKeyValue()); }

    public boolean hasFastFoodTacoBell() { return booleanValueForKey(Key.HasFastFoodTacoBell.getKeyValue()); }

    public boolean hasFastFoodWendys() { return booleanValueForKey(Key.HasFastFoodWendys.getKeyValue()); }

    /**
     * Diesel price is the retail rate, reached through getFuelPriceRetail and then
     * getFuelRateForRetail.
     */
    @Override
    public double getFuelPriceDiesel() {
        return getFuelPriceRetail();
    }

    /**
     * Reads the same key as getFuelRateForRetailGasoline.
     */
    @Override
    public double getFuelPriceGas() {
        return doubleValueForKey(Key.FuelRateForRetailGasoline.getKeyValue());
    }

    @Override
    public double getFuelPriceDEF() {
        return doubleValueForKey(Key.FuelRateForRetailDEF.getKeyValue());
    }

    @Override
    public double getFuelPriceCNG() {
        return doubleValueForKey(Key.FuelRateForRetailCNG.getKeyValue());
    }

    @Override
    public double getFuelPriceLNG() {
        return doubleValueForKey(Key.FuelRateForRetailLNG.getKeyValue());
    }

    @Override
    public double getFuelPriceRetail() {
        return getFuelRateForRetail();
    }

    @Override
    public String getSubtitleCNG() {
        return stringValueForKey(Key.SubtitleCNG.getKeyValue());
    }

    @Override
    public String getSubtitleLNG() {
        return stringValueForKey(Key.SubtitleLNG.getKeyValue());
    }

    @Override
    public String getSubtitleDEF() {
        return stringValueForKey(Key.SubtitleDEF.getKeyValue());
    }

    @Override
    public String getSubtitleDiesel() {
        return stringValueForKey(Key.SubtitleDiesel.getKeyValue());
    }

    @Override
    public String getSubtitleGasoline() {
        return stringValueForKey(Key.SubtitleGasoline.getKeyValue());
    }

    /**
     * DEF, CNG, LNG and GAS pick their own rate fields. Every other filter type falls to the
     * diesel price, which is the retail rate. A null type makes the switch throw
     * NullPointerException.
     */
    @Override
    public double getRetailFuelPriceForFuelType(TMFuelFilterType fuelFilterType) {
        double result;
        switch (fuelFilterType) {
            case DEF:
                result = getFuelPriceDEF();
                break;
            case CNG:
                result = getFuelPriceCNG();
                break;
            case LNG:
                result = getFuelPriceLNG();
                break;
            case GAS:
                result = getFuelPriceGas();
                break;
            default:
                result = getFuelPriceDiesel();
                break;
        }
        return result;
    }

    /**
     * Same mapping as getRetailFuelPriceForFuelType, because for a location the price amount and
     * the retail price are one value.
     */
    @Override
    public double getFuelPriceAmountForFuelType(TMFuelFilterType fuelFilterType) {
        double result;
        switch (fuelFilterType) {
            case DEF:
                result = getFuelPriceDEF();
                break;
            case CNG:
                result = getFuelPriceCNG();
                break;
            case LNG:
                result = getFuelPriceLNG();
                break;
            case GAS:
                result = getFuelPriceGas();
                break;
            default:
                result = getFuelPriceDiesel();
                break;
        }
        return result;
    }

    /**
     * Chooses the subtitle text field that matches the fuel type, with the diesel subtitle for any
     * type not listed. A null type throws, as in the price switches.
     */
    @Override
    public String getLocationSubtitleForFuelType(TMFuelFilterType fuelFilterType) {
        String result;
        switch (fuelFilterType) {
            case DEF:
                result = getSubtitleDEF();
                break;
            case CNG:
                result = getSubtitleCNG();
                break;
            case LNG:
                result = getSubtitleLNG();
                break;
            case GAS:
                result = getSubtitleGasoline();
                break;
            default:
                result = getSubtitleDiesel();
                break;
        }
        return result;
    }

    /**
     * Passes the New York-zoned retail-update calendar to the inherited getColorForDate(Calendar),
     * so the colour follows how old the retail price is.
     */
    @Override
    public int getColorForDate() {
        return getColorForDate( getLastUpdateForFuelRetailAsCalendar() );
    }

    /**
     * Fixed at zero for a location. isInNetwork compares this value with 0.001.
     */
    @Override
    public double getFuelPriceSavings() {
        return 0.0d;
    }

    /**
     * Zero for every fuel type. The argument is ignored.
     */
    @Override
    public double getFuelPriceSavingsWithFuelType(TMFuelFilterType fuelFilterType) {
        return 0.0d;
    }

    /**
     * Prices of a location are never hidden by this class.
     */
    @Override
    public boolean hideFuelPrices() {
        return false;
    }
}
