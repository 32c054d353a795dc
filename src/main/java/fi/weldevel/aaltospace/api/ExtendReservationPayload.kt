/*
 * Body of the extension request; duration is 30 unless given.
 */
package fi.weldevel.aaltospace.api

data class ExtendReservationPayload(
    val duration: Int = 30
)
