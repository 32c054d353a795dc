/*
 * Models the door screen as loading, ready or error, with each state built from a Result of the
 * buildings request. Success exposes buildingsAndDoors as a map from building to its doors.
 * Loading becomes the single Loading object. Failure goes through error, which converts Oblenex
 * exceptions before wrapping them.
 */
package fi.weldevel.aaltospace.map

import fi.weldevel.aaltospace.BuildingsResponse
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.oblenex.toInternalException
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.oblenex.service.OblenexException

sealed class DoorsViewState {

    /**
     * A singleton, so every Loading state is the same instance and compares equal.
     */
    object Loading : DoorsViewState()
    data class Ready(val doors: Map<Building, List<Door>>) : DoorsViewState()
    data class Error(val exception: Exception, val pullToRefresh: Boolean) : DoorsViewState()


    companion object {
        fun from(result: Result<BuildingsResponse, out Exception>): DoorsViewState {

                return when (result) {
                    is Result.Success -> Ready(result.value.buildingsAndDoors)
                    is Result.Loading -> Loading
                    is Result.Failure -> error(result.reason)
                }
        }

        /**
         * OblenexException is converted with toInternalException before wrapping. pullToRefresh
         * is always false here.
         */
        fun error(exe: Exception): Error {
            return when (exe) {
                is OblenexException -> Error(exe.toInternalException(), false)
                else -> {
                    Error(exe, false)
                }
            }
        }
    }
}
