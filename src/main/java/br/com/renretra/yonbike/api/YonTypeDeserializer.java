/*
 * Maps a JSON integer code to a YonType through YonType.get, using BIKE when the lookup returns
 * null.
 */
package br.com.renretra.yonbike.api;

import br.com.renretra.yonbike.model.YonType;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class YonTypeDeserializer implements JsonDeserializer<YonType> {

    @Override
    public YonType deserialize(JsonElement json, Type typeOfT,
                                      JsonDeserializationContext context) throws JsonParseException {
        // getAsInt also parses numeric strings such as "2", but non-numeric text throws
        // NumberFormatException before the fallback is reached.
        YonType yonType = YonType.get(json.getAsInt());
        if (yonType == null)
            yonType = YonType.BIKE;
        return yonType;
    }
}
