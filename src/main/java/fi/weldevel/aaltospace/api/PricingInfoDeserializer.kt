/*
 * Gson deserializer that hands the whole JSON object to PricingInfo.build; it applies only where
 * Gson registers it for PricingInfo.
 */
package fi.weldevel.aaltospace.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.weldevel.aaltospace.models.PricingInfo
import java.lang.reflect.Type

class PricingInfoDeserializer : JsonDeserializer<PricingInfo> {
    override fun deserialize(
            json: JsonElement?,
            typeOfT: Type?,
            context: JsonDeserializationContext?): PricingInfo {
        // A null or non-object value throws here instead of yielding a PricingInfo.
        val jsonObject = json!!.asJsonObject
        return PricingInfo.build(jsonObject)
    }
}
