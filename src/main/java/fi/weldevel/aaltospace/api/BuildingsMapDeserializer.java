/*
 * Reads a JSON object's "facilities" array and returns a new, empty list of Facility, whatever
 * that array holds.
 */
package fi.weldevel.aaltospace.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.weldevel.aaltospace.models.Facility;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BuildingsMapDeserializer implements JsonDeserializer<List<Facility>> {

    private static final String TAG = BuildingsMapDeserializer.class.getName();
    final Gson gson = new Gson();

    @Override
    public List<Facility> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject buildingJson = json.getAsJsonObject();
        // Throws if the input is not an object, the key is absent or its value is not an array.
        // The input's shape is still checked here even though no element of the array is read.
        JsonArray jsonFacilities = buildingJson.get("facilities").getAsJsonArray();

        List<Facility> buildingFacilities = new ArrayList<>();


        return buildingFacilities;
    }
}
