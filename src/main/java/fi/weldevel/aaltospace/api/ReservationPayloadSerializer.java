/*
 * Builds the request body for a reservation as {"reservation": {persons, duration, optional flags
 * and start time, "facility": {buildingCode, spaceId}}}, reading straight from the payload's
 * fields.
 */
package fi.weldevel.aaltospace.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.weldevel.aaltospace.models.ReservationPayload;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;

public class ReservationPayloadSerializer implements JsonSerializer<ReservationPayload> {

    private static final String TAG = ReservationPayloadSerializer.class.getName();
    /**
     * Formats in the device's default time zone, with milliseconds and a numeric offset such as
     * +0200 at the end.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    @Override
    public JsonElement serialize(ReservationPayload src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonPayload = new JsonObject();
        JsonObject jsonFacility = new JsonObject();
        JsonObject jsonReservation = new JsonObject();

        jsonFacility.addProperty("buildingCode", src.buildingCode);
        jsonFacility.addProperty("spaceId", src.spaceId);

        jsonReservation.addProperty("persons", src.persons);
        jsonReservation.addProperty("duration", src.duration);
        // The two flags are written only when true. A false value leaves the key out rather than
        // sending false.
        if (src.synchronous) {
            jsonReservation.addProperty("synchronous", true);
        }
        if (src.payable){
            jsonReservation.addProperty("payable", true);
        }
        // A null startTime leaves the key out entirely, so the body then carries no time at all.
        if (src.startTime != null){
            jsonReservation.addProperty("startTime", format.format(src.startTime));
        }
        jsonReservation.add("facility", jsonFacility);
        jsonPayload.add("reservation", jsonReservation);

        return jsonPayload;
    }
}
