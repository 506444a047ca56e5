// Stands in for the maker's net.midario.thunderkhloud GsonUTCDateAdapter (not published): Gson
// reads and writes java.util.Date as UTC ISO-8601 text, so a model survives toJson -> fromJson.
package net.midario.thunderkhloud.lightning.model;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

public class GsonUTCDateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final String WRITE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String[] READ_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private static SimpleDateFormat utc(String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        sdf.setLenient(false);
        return sdf;
    }

    @Override
    public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
        return new JsonPrimitive(utc(WRITE_FORMAT).format(date));
    }

    /** ISO-8601 text (no zone = UTC) or epoch milliseconds. */
    @Override
    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isNumber()) {
            return new Date(value.getAsLong());
        }
        for (String format : READ_FORMATS) {
            try {
                return utc(format).parse(value.getAsString());
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        throw new JsonParseException("Unparseable date: " + value.getAsString());
    }
}
