package fi.weldevel.aaltospace

import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.oblenex.OblenexError
import fi.weldevel.aaltospace.oblenex.toInternalException
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity
import fi.oblenex.service.OblenexException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import timber.log.Timber

/**
 * Any Exception from func becomes a Failure instead of propagating. Errors that are not
 * Exceptions, such as Errors, still escape.
 */
@Suppress("TooGenericExceptionCaught")
private suspend fun <T> performAsync(operationName: String, func: suspend () -> T): Result<T, Exception> =
    try {
        Timber.d("about to perform $operationName")
        Result.Success(func())
    } catch (e: Exception) {
        handleError<T>(operationName, e)
    }

/**
 * catch only sees errors thrown upstream of it. After one, a single Failure is emitted and the
 * flow completes.
 */
@Suppress("TooGenericExceptionCaught")
private suspend fun <T> performFlow(operationName: String, func: () -> Flow<Result<T, Exception>>): Flow<Result<T, Exception>> =
    func()
        .onStart { Timber.d("about to perform $operationName") }
        .catch { e ->
            emit(handleError(operationName, e))
        }

/**
 * OblenexError passes through and OblenexException is converted. Anything else becomes
 * UnknownState, so its details survive only in the log.
 */
private fun <T> handleError(operationName: String, e: Throwable): Result<T, Exception> {
    Timber.e(e, "Something went wrong with $operationName")
    return when (e) {
        is OblenexError -> Result.Failure(e)
        is OblenexException -> Result.Failure(e.toInternalException())
        else -> Result.Failure(OblenexError.UnknownState())
    }
}

/**
 * Failure is rebuilt rather than cast because the success type changes from List<Door> to
 * BuildingsResponse.
 */
private fun Result<List<Door>, Exception>.unwrapToMap(buildings: List<Building>, identity: Identity): Result<BuildingsResponse, Exception> =
    when (this) {
        is Result.Success ->
            this.value.groupBy { it.buildingCode }
                .toBuildingMap(buildings)
                .let { Result.Success(BuildingsResponse(it, identity)) }
        is Result.Loading -> Result.Loading
        is Result.Failure -> Result.Failure(this.reason)
    }

// Doors whose building code matches no known building are dropped
private fun Map<String, List<Door>>.toBuildingMap(buildings: List<Building>): Map<Building, List<Door>> =
    this.mapKeys {
        // Building.blank() is a placeholder key. All unmatched codes collapse onto it before the
        // filter removes it.
        buildings.find { building ->
            building.code == it.key
        } ?: Building.blank()
    }.filter { it.key != Building.blank() }
