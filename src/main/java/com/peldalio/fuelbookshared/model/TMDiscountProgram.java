/*
 * Wraps a JSON record for a discount program and reads its fields on demand through the
 * KHRootObject key lookups, with the Key enum holding the JSON key strings. Most getters are
 * direct lookups. getDefaultSortOrderOrdinal maps a stored enum name to a number, and getLogoUrl
 * parses a JSON string held in the logo field to pull out a URL.
 */
package com.peldalio.fuelbookshared.model;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TMDiscountProgram extends KHRootObject {

    /**
     * Constant names do not always match their JSON keys. IncludePricesForAllocations reads
     * "includePricesForAllLocations" and ChekSiteType reads "tChekSiteType", so go by the string,
     * not the constant, when matching server data.
     */
    private enum Key {
        Id("id"),
        Name("name"),
        Type("type"),
        HidePrices("hidePrices"),
        Code("code"),
        IncludePricesForAllocations("includePricesForAllLocations"),
        AllowsServiceOption("allowsServiceOption"),
        IsDeleted("isDeleted"),
        KHEntityName("khEntityName"),
        ChekSiteType("tChekSiteType"),
        TimeChanged("timeChanged"),
        TimeCreated("timeCreated"),
        HideMarket("hideMarket"),
        defaultSortOrderEnumValue("defaultSortOrderEnumValue"),
        HideRankingLabel("hideRankingLabel"),
        HideRoutes("hideRoutes"),
        ColorCodeForCells("colorCodeForCells"),
        ColorCodeForHeader("colorCodeForHeader"),
        UseDefaultColors("useDefaultColors"),
        Logo("logo");

        private String _value;

        Key(String inVal) {
            _value = inVal;
        }

        public String getKeyValue(){
            return _value;
        }
    }

    /**
     * All getters read from the object passed here.
     */
    public TMDiscountProgram(JSONObject data) {
        super(data);
    }

    @Override
    public String getModelName() {
        return TMDiscountProgram.class.getSimpleName();
    }

    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getName() {
        return stringValueForKey(Key.Name.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    /**
     * The boolean getters here use the one-argument booleanValueForKey. Only getUseDefaultColors
     * passes an explicit second argument.
     */
    public boolean getHidePrices(){
        return booleanValueForKey(Key.HidePrices.getKeyValue());
    }

    public boolean getHideMarket() {
        return booleanValueForKey(Key.HideMarket.getKeyValue());
    }

    public String getCode() {
        return stringValueForKey(Key.Code.getKeyValue());
    }

    public boolean getIncludePricesForAllocations(){
        return booleanValueForKey(Key.IncludePricesForAllocations.getKeyValue());
    }

    public boolean isDeleted() {
        return booleanValueForKey(Key.IsDeleted.getKeyValue());
    }

    public String getTChekSiteType() {
        return stringValueForKey(Key.ChekSiteType.getKeyValue());
    }

    public String getTimeChanged() {
        return stringValueForKey(Key.TimeChanged.getKeyValue());
    }

    public String getTimeCreated() {
        return stringValueForKey(Key.TimeCreated.getKeyValue());
    }

    /**
     * Maps the stored name to a number: "BY_PRICE" gives 0, "BY_DISTANCE" 1, and "LESS_IFTA" 2.
     * Matching is exact and case-sensitive, so "by_price" or any other string is logged and falls
     * back to 0, the same result as BY_PRICE.
     */
    public int getDefaultSortOrderOrdinal() {

        String sortOrder =  stringValueForKey(Key.defaultSortOrderEnumValue.getKeyValue());

        if(sortOrder.equals("BY_PRICE")) {
            return 0;
        } else if (sortOrder.equals("BY_DISTANCE")) {
            return 1;
        } else if (sortOrder.equals("LESS_IFTA")) {
            return 2;
        } else {
            Timber.e("string did not match known value");
            return 0;
        }

    }

    public String getColorCodeForCells() {
        return stringValueForKey(Key.ColorCodeForCells.getKeyValue());
    }

    public String getColorCodeForHeader() {
        return stringValueForKey(Key.ColorCodeForHeader.getKeyValue());
    }

    /**
     * The logo value is read as a string and parsed as JSON text, and its "stringUrlForResource"
     * entry is returned. If the text is not valid JSON or that entry is absent, the JSONException
     * is printed and null is returned.
     */
    public String getLogoUrl() {
        String stringUrlForResource = null;
        try {
            JSONObject logoInfo = new JSONObject(stringValueForKey(Key.Logo.getKeyValue()));
            stringUrlForResource = logoInfo.getString("stringUrlForResource");
         } catch (JSONException e) {
            e.printStackTrace();
         }
        return stringUrlForResource;
    }

    public boolean getHideRankingLabel(){
        return booleanValueForKey(Key.HideRankingLabel.getKeyValue());
    }

    public boolean getHideRoutes() {
        return booleanValueForKey(Key.HideRoutes.getKeyValue());
    }

    public boolean getUseDefaultColors() {
        // Passes true as the second argument, unlike the other boolean getters in this class.
        return booleanValueForKey(Key.UseDefaultColors.getKeyValue(), true);
    }

}
