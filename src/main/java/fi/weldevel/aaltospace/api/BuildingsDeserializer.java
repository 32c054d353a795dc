/*
 * Turns a JSON object holding a "buildings" array into a list of Building objects. Each one is
 * built by Building.Companion.build, one per element and in array order.
 */
package fi.weldevel.aaltospace.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.weldevel.aaltospace.models.Building;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class BuildingsDeserializer implements JsonDeserializer<List<Building>> {

    @Override
    public List<Building> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        // A missing key makes get return null, and then this line throws. A value that is not an
        // array throws too. An empty array gives an empty list.
        JsonArray buildingsArray = jsonObject.get("buildings").getAsJsonArray();

        List<Building> buildings = new ArrayList<>();

        for (JsonElement jsonBuilding : buildingsArray) {
            // Each array element must itself be a JSON object, or getAsJsonObject throws and the
            // whole list fails.
            Building building = Building.Companion.build(jsonBuilding.getAsJsonObject());
            buildings.add(building);
        }

        return buildings;
    }
}
