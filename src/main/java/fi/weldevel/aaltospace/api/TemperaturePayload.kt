/*
 * Pairs an integer temperature with an integer ventilation value.
 */
package fi.weldevel.aaltospace.api

data class TemperaturePayload (
    val temperature: Int,
    val ventilation: Int
)
