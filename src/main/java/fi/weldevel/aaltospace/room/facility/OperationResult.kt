/*
 * Outcomes of rating and aircon operations reported to the UI.
 */
package fi.weldevel.aaltospace.room.facility

enum class OperationResult {
    AirconSuccess,
    AirconFailure,
    RatingSuccess,
    RatingFailure
}
