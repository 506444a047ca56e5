/*
 * Holds one service, copied field by field from JSON in the constructor, where each missing or
 * unreadable field falls back to a default. ServiceType names the categories that isServiceOfType
 * and getServiceTypeForServiceName match exactly. Services sort by category order and then by
 * their own order, while equality and hashing use the display name, ignoring case.
 */
package com.peldalio.fuelbookshared.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class TMService implements Comparable<TMService> {
    private enum Key {
        Id("id"),
        SortOrder("sortOrder"),
        Name("name"),
        ServiceCategory("serviceCategory"),
        Key("key"),
        CategorySortOrder("categorySortOrder"),
        DisplayName("displayName");

        private final String _keyValue;

        Key(String key) {
            _keyValue = key;
        }

        public String getKeyValue() {
            return _keyValue;
        }
    }

    public enum ServiceType {
        GENERAL("General"),
        TRUCK("Truck"),
        FOOD("Food");

        private final String _name;

        ServiceType(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Case-sensitive match on the category name; null input or no match gives null. It is an
         * instance method, so it needs a ServiceType to call it on.
         */
        public ServiceType getServiceTypeForServiceName(String serviceCategory) {
            if (serviceCategory != null) {
                for (ServiceType type : ServiceType.values()) {
                    if (serviceCategory.equals(type.getName())) {
                        return type;
                    }
                }
            }

            return null;
        }
    }


    private int _id;
    private int _sortOrder;
    private int _categorySortOrder = 0;
    private String _displayName;
    private String _name;
    private String _key;
    private String _category;


    /**
     * Each field is read in its own try block, so a missing key only defaults that field: id -1,
     * both sort orders 0, and every string "".
     */
    public TMService(JSONObject jsonObject) {
        try {
            _id = jsonObject.getInt(Key.Id.getKeyValue());
        } catch (JSONException e) {
            _id = -1;
        }
        try {
            _sortOrder = jsonObject.getInt(Key.SortOrder.getKeyValue());
        } catch (JSONException e) {
            _sortOrder = 0;
        }
        try {
            _categorySortOrder = jsonObject.getInt(Key.CategorySortOrder.getKeyValue());
        } catch( JSONException e) {
          _categorySortOrder = 0;
        }
        try {
            _name = jsonObject.getString(Key.Name.getKeyValue());
        } catch (JSONException e) {
            _name = "";
        }
        try {
            _category = jsonObject.getString(Key.ServiceCategory.getKeyValue());
        } catch (JSONException e) {
            _category = "";
        }

        try {
            _key = jsonObject.getString(Key.Key.getKeyValue());
        } catch (JSONException e) {
            _key = "";
        }

        try {
            _displayName = jsonObject.getString(Key.DisplayName.getKeyValue());
        } catch( JSONException e) {
            _displayName = "";
        }
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    /**
     * Falls back to the name when the display name is null, empty or the literal text "null".
     */
    public String getDisplayName() {

        if (_displayName != null && _displayName.length() > 0 && !_displayName.equals("null")) {
            return _displayName;
        } else {
            return  _name;
        }
    }

    public String getKey() {
        return _key;
    }

    public String getServiceCategory() {
        return _category;
    }

    public int getSortValue() {
        return _sortOrder;
    }

    public int getCategorySortOrder() {
        return _categorySortOrder;
    }

    /**
     * Case-sensitive: a category of "truck" does not match TRUCK, whose name is "Truck".
     */
    public boolean isServiceOfType(ServiceType serviceType) {
        return serviceType != null && _category.equals(serviceType.getName());
    }

    /**
     * Category order first, then sort order, by subtraction: categories 1 and 2 give -1; in the
     * same category, orders 5 and 3 give 2. A null argument compares as 0. Ordering ignores the
     * display name that equals uses, so two unequal services can compare as 0.
     */
    @Override
    public int compareTo(TMService another) {
        int ret = 0;
        if (another != null) {
            ret = this.getCategorySortOrder() - another.getCategorySortOrder();
            if (ret == 0) {
                ret = this.getSortValue() - another.getSortValue();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Two services with display names "Tire Repair" and "TIRE REPAIR" are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof TMService) {
            TMService objService = (TMService) obj;
            return getDisplayName().equalsIgnoreCase(objService.getDisplayName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Like equals, the hash uses only the display name, ignoring case.
        return getDisplayName().toLowerCase(Locale.US).hashCode();
    }
}
