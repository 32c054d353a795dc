/*
 * Maps a loading, success or failure Result to the screen state. On success the building list is
 * sorted by Building's natural order, and the identity may be null.
 */
package fi.weldevel.aaltospace.buildings

import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Identity

sealed class BuildingsViewState {
    data class Ready(val identity: Identity?, val buildings: List<Building>) : BuildingsViewState()
    object Loading : BuildingsViewState()
    data class Error(val exception: Exception) : BuildingsViewState()

    companion object {
        fun from(result: Result<Pair<Identity?, List<Building>>, Exception>): BuildingsViewState = when (result) {
            is Result.Success -> {
                // sorted() returns a new list; the list inside the result stays in its original
                // order.
                Ready(result.value.first, result.value.second.sorted())
            }
            is Result.Loading -> {
                Loading
            }
            is Result.Failure -> {
                Error(result.reason)
            }
        }
    }
}
