package com.peldalio.fuelbookshared.model;

import com.peldalio.fuelbookshared.R;

/**
 * Parking status of a location as the int stored in its JSON. -1
 * (TMLocation.NO_PARKING_INFORMATION) and any value not listed are UNKNOWN.
 */
public enum TMParkingStatus {
    UNKNOWN(-1, "Unknown", R.drawable.parking_status_unknown),
    AVAILABLE(0, "Spaces available", R.drawable.parking_status_available),
    LIMITED(1, "Limited spaces", R.drawable.parking_status_limited),
    FULL(2, "Full", R.drawable.parking_status_full);

    private final int _intValue;
    private final String _description;
    private final int _resourceId;

    TMParkingStatus(int intValue, String description, int resourceId) {
        _intValue = intValue;
        _description = description;
        _resourceId = resourceId;
    }

    public int getIntValue() {
        return _intValue;
    }

    /** Drawable for the status indicator. */
    public int getResourceId() {
        return _resourceId;
    }

    public static TMParkingStatus getStatusForIntValue(int value) {
        for (TMParkingStatus status : values()) {
            if (status._intValue == value) {
                return status;
            }
        }
        return UNKNOWN;
    }

    public static String getDescriptionForIntValue(int value) {
        return getStatusForIntValue(value)._description;
    }
}
