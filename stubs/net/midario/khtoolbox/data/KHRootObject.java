// Stands in for the maker's net.midario.khtoolbox KHRootObject (not published): a model that wraps
// one JSONObject and reads typed values from it. Only the members the app calls.
package net.midario.khtoolbox.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class KHRootObject {

    /** Server timestamps: ISO-8601, with or without milliseconds and zone (no zone = UTC). */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    // transient: Gson leaves the wrapped JSON out when a model is serialised
    private final transient JSONObject _data;

    protected KHRootObject(JSONObject data) {
        _data = data;
    }

    public abstract String getModelName();

    public JSONObject getData() {
        return _data;
    }

    /** False when there is no data or the key is absent or JSON null. */
    private boolean has(String key) {
        return _data != null && !_data.isNull(key);
    }

    protected String stringValueForKey(String key) {
        return has(key) ? _data.optString(key) : null;
    }

    protected long longValueForKey(String key) {
        return has(key) ? _data.optLong(key, -1) : -1;
    }

    protected int intValueForKey(String key, int defaultValue) {
        return has(key) ? _data.optInt(key, defaultValue) : defaultValue;
    }

    protected double doubleValueForKey(String key) {
        return has(key) ? _data.optDouble(key, 0) : 0;
    }

    protected boolean booleanValueForKey(String key) {
        return booleanValueForKey(key, false);
    }

    protected boolean booleanValueForKey(String key, boolean defaultValue) {
        return has(key) ? _data.optBoolean(key, defaultValue) : defaultValue;
    }

    protected JSONArray jsonArrayForKey(String key) {
        return has(key) ? _data.optJSONArray(key) : null;
    }

    protected JSONObject jsonObjectForKey(String key) {
        return has(key) ? _data.optJSONObject(key) : null;
    }

    /** The instant under key (ISO-8601 text or epoch milliseconds), or null when absent or unreadable. */
    protected Calendar calendarForKey(String key) {
        if (!has(key)) {
            return null;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Object value = _data.opt(key);
        if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
            return calendar;
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            sdf.setLenient(false);
            try {
                calendar.setTime(sdf.parse(value.toString()));
                return calendar;
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }
}
