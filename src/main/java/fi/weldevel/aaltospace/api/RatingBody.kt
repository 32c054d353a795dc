/*
 * Body of the rate request; Gson sends it as a rating field.
 */
package fi.weldevel.aaltospace.api

data class RatingBody (
        var rating: Int
)
