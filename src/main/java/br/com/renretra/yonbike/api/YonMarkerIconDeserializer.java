/*
 * Lets Gson read a JSON value as a YonMarkerIcon, once registered for that type, by passing its
 * text to YonMarkerIcon.get.
 */
package br.com.renretra.yonbike.api;

import br.com.renretra.yonbike.model.YonMarkerIcon;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class YonMarkerIconDeserializer implements JsonDeserializer<YonMarkerIcon> {

    @Override
    public YonMarkerIcon deserialize(JsonElement jsonElement, Type type,
                                     JsonDeserializationContext jsonDeserializationContext)
            throws JsonParseException {
        // A JSON number is read as its text too, because getAsString accepts any primitive.
        return YonMarkerIcon.get(jsonElement.getAsString());
    }
}
