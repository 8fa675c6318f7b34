package br.com.renretra.yonbike.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the API's dates: ISO 8601 date-times with an offset or "Z", with or without fractional
 * seconds (e.g. "2026-12-17T10:15:30-03:00", "2026-12-17T13:15:30.250Z"), and plain dates
 * ("1990-05-21", the birthday), which are taken as midnight in the device's time zone.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd"
    };

    @Override
    public Date deserialize(JsonElement json, Type typeOfT,
                            JsonDeserializationContext context) throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Unparseable date: " + json);
        }
        String value = json.getAsString().trim();
        String normalized = toMilliseconds(value);

        for (String pattern : PATTERNS) {
            // A new format per call: SimpleDateFormat is not thread-safe and Retrofit parses on
            // its worker threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(normalized, position);
            // Only a pattern that reads the whole text counts.
            if (date != null && position.getIndex() == normalized.length()) {
                return date;
            }
        }
        throw new JsonParseException("Unparseable date: \"" + value + "\"");
    }

    /**
     * SimpleDateFormat reads "SSS" as a count of milliseconds, so the fraction after the seconds
     * is cut or padded to exactly three digits: ".5" becomes ".500", ".123456" becomes ".123".
     */
    private static String toMilliseconds(String value) {
        int dot = value.indexOf('.', value.indexOf('T') + 1);
        if (value.indexOf('T') < 0 || dot < 0) {
            return value;
        }
        int end = dot + 1;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        String fraction = (value.substring(dot + 1, end) + "000").substring(0, 3);
        return value.substring(0, dot + 1) + fraction + value.substring(end);
    }
}
