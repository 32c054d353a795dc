/*
 * Gson deserializer that unwraps the object under reservable_hours and builds the model with
 * ReservableHours.from.
 */
package fi.weldevel.aaltospace.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.weldevel.aaltospace.models.ReservableHours
import java.lang.reflect.Type

class ReservableHoursDeserializer : JsonDeserializer<ReservableHours> {

    override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?): ReservableHours {
        // If the reservable_hours key is missing, get returns null and asJsonObject throws. The
        // outer object's other keys are ignored.
        val jsonObject = json!!.asJsonObject.get("reservable_hours").asJsonObject
        return ReservableHours.from(jsonObject)
    }
}
