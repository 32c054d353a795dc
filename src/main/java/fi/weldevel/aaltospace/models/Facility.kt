package fi.weldevel.aaltospace.models

import com.google.gson.JsonObject

/**
 * Prefers the reservation_status object ("now", "on_time"), else the flat "status" and
 * "status_start_time"; the start is null when absent.
 */
private fun JsonObject.parseStatus(): Pair<String, String?> {
    if (has("reservation_status")) {
        val reservationStatusObject = get("reservation_status").asJsonObject
        val status = reservationStatusObject.get("now").asString
        val statusStart = if (reservationStatusObject.has("on_time")) {
            reservationStatusObject.get("on_time").asString
        } else null

        return Pair(status, statusStart)
    } else {
        val status = get("status").asString
        val statusStart = if (has("status_start_time")) {
            get("status_start_time").asString
        } else null

        return Pair(status, statusStart)
    }
}
