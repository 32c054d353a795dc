package fi.weldevel.aaltospace.find_space

import fi.weldevel.aaltospace.models.FacilityResult

/**
 * Wraps [FacilityResult] type list along with its loading state, whether any favorites
 * exist and the [FavoriteType] of the data.
 */
data class FavoriteResults(
    val favorites: List<FacilityResult> = emptyList(),
    val loading: Boolean = true,
    val hasFavorites: Boolean,
    val type: FavoriteType
)
