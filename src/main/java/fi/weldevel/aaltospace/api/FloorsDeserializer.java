/*
 * Maps each floor under building.floors to the facilities listed on that floor. Every facility
 * object is read into a Facility by a plain Gson. The floor key is built from the floor's own JSON
 * by Floor.Companion.create.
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
import fi.weldevel.aaltospace.models.Floor;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FloorsDeserializer implements JsonDeserializer<HashMap<Floor, List<Facility>>> {


    /**
     * A fresh Gson with no custom adapters, so facility parsing uses default field reflection. Any
     * adapters registered on the Gson calling this deserializer play no part in it.
     */
    private final Gson gson = new Gson();

    @Override
    public HashMap<Floor, List<Facility>> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        JsonArray jsonFloors = jsonObject.get("building").getAsJsonObject().get("floors").getAsJsonArray();

        HashMap<Floor, List<Facility>> floorToFacility = new HashMap<>();

        for (JsonElement jsonFloor : jsonFloors) {
            List<Facility> facilityList = new ArrayList<>();

            // A floor without a "facilities" array throws here. An empty array maps that floor to
            // an empty list.
            JsonArray jsonFacilities = jsonFloor.getAsJsonObject().get("facilities").getAsJsonArray();

            for (JsonElement jsonFacility : jsonFacilities) {
                Facility facility = gson.fromJson(jsonFacility.getAsJsonObject(), Facility.class);
                facilityList.add(facility);
            }

            // HashMap keeps no floor order. A floor whose key equals an earlier one replaces that
            // entry's facility list.
            floorToFacility.put(Floor.Companion.create(jsonFloor.getAsJsonObject()), facilityList);
        }

        return floorToFacility;
    }
}
