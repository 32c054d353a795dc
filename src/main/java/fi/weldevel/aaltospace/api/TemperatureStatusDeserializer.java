/*
 * Hands the incoming JSON object to TemperatureStatus.create and returns whatever that builds. All
 * field reading is done by create.
 */
package fi.weldevel.aaltospace.api;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.weldevel.aaltospace.models.TemperatureStatus;

import java.lang.reflect.Type;

public class TemperatureStatusDeserializer  implements JsonDeserializer<TemperatureStatus>   {
    @Override
    public TemperatureStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Input that is not a JSON object, such as an array or a null literal, throws
        // IllegalStateException here.
        JsonObject jsonObject = json.getAsJsonObject();

        TemperatureStatus temperatureStatus = TemperatureStatus.create(jsonObject);

        return temperatureStatus;
    }
}
