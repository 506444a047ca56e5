/*
 * Wraps a JSON app record and reads each field on demand through the KHRootObject key lookups,
 * with the Key enum holding the JSON key strings. TMApp keeps no state of its own beyond the
 * object it hands to the superclass. getServices turns the nested services array into TMService
 * objects sorted by name. getJson rebuilds a JSON object from the scalar accessors. Two apps are
 * equal when their ids match.
 */
package com.peldalio.fuelbookshared.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.midario.khtoolbox.data.KHRootObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Represents an app.
 */
public class TMApp extends KHRootObject {

    /**
     * Maps each field to the exact JSON key it is stored under. The accessors and getJson both go
     * through getKeyValue, so changing a key string here changes both reading and writing.
     */
    private enum Key {

        Id("id"),
        Type("type"),
        AppIdentifier("appIdentifier"),
        Name("name"),
        ApiKey("apiKey"),
        DirectorySubtitle("directorySubtitle"),
        DirectoryTitle("directoryTitle"),
        IsDeleted("isDeleted"),
        IsFilterable("isFilterable"),
        IsWhiteLabel("isWhiteLabel"),
        KHEntityName("khEntityName"),
        PartnerWebPortalCode("partnerWebPortalCode"),
        EncodedStatesProvinces("encodedStatesProvinces"),
        EncodedInterstates("encodedInterstates"),
        SupportEmailTo("supportEmailTo"),
        SupportEmailSubject("supportEmailSubject"),
        SupportEmailMessage("supportEmailMessage"),
        StringURLForWelcomeImage("stringURLForWelcomeImage"),
        TimeChanged("timeChanged"),
        TimeCreated("timeCreated"),
        UsesCustomLocations("usesCustomLocations"),
        Announcements("announcements"),
        Services("services"),
        Users("users");

        private String _value;

        Key(String inVal) {
            _value = inVal;
        }

        public String getKeyValue() {
            return _value;
        }
    }

    /**
     * Every accessor below reads from the object passed here.
     */
    public TMApp(JSONObject data) {
        super(data);
    }

    /**
     * Yields "TMApp", taken from the class's simple name.
     */
    public String getModelName() {
        return TMApp.class.getSimpleName();
    }

    /**
     * Local member accessors.
     */

    public long getId() {
        return longValueForKey(Key.Id.getKeyValue());
    }

    public String getType() {
        return stringValueForKey(Key.Type.getKeyValue());
    }

    public String getAppIdentifier() {
        return stringValueForKey(Key.AppIdentifier.getKeyValue());
    }

    public String getApiKey() {
        return stringValueForKey(Key.ApiKey.getKeyValue());
    }

    public ArrayList<?> getEncodedStatesProvinces() {
        return null;
    }

    public ArrayList<?> getEncodedInterstates() {
        return null;
    }

    public String getSupportEmailTo() {
        return stringValueForKey(Key.SupportEmailTo.getKeyValue());
    }

    public String getSupportEmailSubject() {
        return stringValueForKey(Key.SupportEmailSubject.getKeyValue());
    }

    public String getSupportEmailMessage() {
        return stringValueForKey(Key.SupportEmailMessage.getKeyValue());
    }

    public String getStringURLForWelcomeImage() {
        return stringValueForKey(Key.StringURLForWelcomeImage.getKeyValue());
    }

    public String getDirectorySubtitle() {
        return stringValueForKey(Key.DirectorySubtitle.getKeyValue());
    }

    public String getDirectoryTitle() {
        return stringValueForKey(Key.DirectoryTitle.getKeyValue());
    }

    public boolean isDeleted() {
        // These three flags pass false as the second argument to booleanValueForKey, unlike the
        // one-argument form used in TMDiscountProgram.
        return booleanValueForKey(Key.IsDeleted.getKeyValue(), false);
    }

    public boolean isFilterable() {
        return booleanValueForKey(Key.IsFilterable.getKeyValue(), false);
    }

    public boolean isWhiteLabel() {
        return booleanValueForKey(Key.IsWhiteLabel.getKeyValue(), false);
    }

    public String getKhEntityName() {
        return stringValueForKey(Key.KHEntityName.getKeyValue());
    }

    public String getPartnerWebPortalCode() {
        return stringValueForKey(Key.PartnerWebPortalCode.getKeyValue());
    }

    public ArrayList<?> getAnnouncements() {
        return null;
    }

    /**
     * Builds a new list on every call. It returns null when the key yields no array, and an empty
     * list when the array has no entries.
     */
    public List<TMService> getServices() {
        JSONArray services = jsonArrayForKey(Key.Services.getKeyValue());
        if (services != null) {
            List<TMService> outServices = new ArrayList<>();
            for (int i = 0; i < services.length(); i++) {
                // An entry that is not a JSON object, or whose TMService constructor throws, is
                // logged and skipped, so the list can be shorter than the array.
                try {
                    TMService service = new TMService(services.getJSONObject(i));
                    outServices.add(service);
                } catch (Exception e) {
                    Timber.e(e);
                }
            }

            // Orders by name with String.compareTo, which is case-sensitive. For example, "Zeta"
            // comes before "alpha" because uppercase letters sort first.
            Collections.sort(outServices, new Comparator<TMService>() {
                public int compare(TMService lhs, TMService rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }

            });
            return outServices;
        }
        return null;
    }

    public ArrayList<?> getUsers() {
        return null;
    }

    public String getName() {
        return stringValueForKey(Key.Name.getKeyValue());
    }

    /**
     * Constructs a JSON object of the current data.
     * @return The JSONObject.
     */
    public JSONObject getJson() {
        // Writes only the fields listed below, so time stamps, the custom-locations flag,
        // announcements, services and users are not carried over. org.json's put removes a key
        // when given null, so any accessor that returns null leaves its key out.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(Key.Id.getKeyValue(), getId());
            jsonObject.put(Key.Type.getKeyValue(), getType());
            jsonObject.put(Key.AppIdentifier.getKeyValue(), getAppIdentifier());
            jsonObject.put(Key.Name.getKeyValue(), getName());
            jsonObject.put(Key.ApiKey.getKeyValue(), getApiKey());
            jsonObject.put(Key.EncodedStatesProvinces.getKeyValue(), getEncodedStatesProvinces());
            jsonObject.put(Key.EncodedInterstates.getKeyValue(), getEncodedInterstates());
            jsonObject.put(Key.SupportEmailTo.getKeyValue(), getSupportEmailTo());
            jsonObject.put(Key.SupportEmailSubject.getKeyValue(), getSupportEmailSubject());
            jsonObject.put(Key.SupportEmailMessage.getKeyValue(), getSupportEmailMessage());
            jsonObject.put(Key.StringURLForWelcomeImage.getKeyValue(), getStringURLForWelcomeImage());
            jsonObject.put(Key.DirectorySubtitle.getKeyValue(), getDirectorySubtitle());
            jsonObject.put(Key.DirectoryTitle.getKeyValue(), getDirectoryTitle());
            jsonObject.put(Key.IsDeleted.getKeyValue(), isDeleted());
            jsonObject.put(Key.IsFilterable.getKeyValue(), isFilterable());
            jsonObject.put(Key.IsWhiteLabel.getKeyValue(), isWhiteLabel());
            jsonObject.put(Key.KHEntityName.getKeyValue(), getKhEntityName());
            jsonObject.put(Key.PartnerWebPortalCode.getKeyValue(), getPartnerWebPortalCode());
        } catch (JSONException e) {
            // A JSONException discards the partly filled object, so callers get null rather than
            // half the fields. TMCoupon's JSON builders skip an app whose getJson is null.
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, so two apps with different names or flags but the same id are equal.
        return o != null && o instanceof TMApp && ((TMApp) o).getId() == this.getId();
    }
}
