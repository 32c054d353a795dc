/*
 * Loads the building list and the user's identity from the service, keeps both cached in memory,
 * and joins them with the nearby doors from the Oblenex adapter into a map of doors per building.
 * The suspending operations run through performAsync, and the door stream runs through
 * performFlow; both log the operation name and use handleError to turn a thrown error into a
 * Result.Failure. findBuildingsAndNearbyDoors loads the identity before the door stream starts,
 * because the mapping reads the cached identity field.
 */
package fi.weldevel.aaltospace

import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.oblenex.OblenexAdapter
import fi.weldevel.aaltospace.oblenex.OblenexError
import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.SessionStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import fi.weldevel.aaltospace.oblenex.toInternalException
import fi.oblenex.service.OblenexException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onStart
import timber.log.Timber

class DataProviderKotlin (
  private var service: IRealService,
  val oblenexAdapter: OblenexAdapter,
  private val sessionStore: SessionStore,
) {

  /**
   * The setter keeps the cache sorted. An empty list also means "not loaded", so if the service
   * returns no buildings it is asked again on every call.
   */
  private var buildings: List<Building> = emptyList()
    set(value) {
      field = value.sorted()
    }

  /**
   * A null value means "not loaded". The property is public, so callers can set or clear it, and
   * the next lookup then reflects that.
   */
  var identity: Identity? = null

  fun isOblenexEnabled(identity: Identity) = oblenexAdapter.canConnect(identity)

  /**
   * Buildings are fetched first. If the identity call then fails, the buildings stay cached but
   * the whole result is a Failure.
   */
  suspend fun getBuildingsAndIdentity(): Result<Pair<Identity, List<Building>>, Exception> = performAsync("getBuildingsAndProfile") {
    val b = if (buildings.isNotEmpty()) {
      buildings
    } else {
      service.buildings().also { buildings = it }
    }

    val p = identity ?: service.identity(sessionStore.identityId).also { identity = it }

    p to b
  }

  private suspend fun getBuildings(): Result<List<Building>, Exception> = performAsync("getBuildings") {
    if (buildings.isNotEmpty()) {
      buildings
    } else {
      service.buildings().also { buildings = it }
    }
  }

  private suspend fun getIdentity(): Result<Identity, Exception> = performAsync("getIdentity") {
    identity ?: service.identity(sessionStore.identityId).also { identity = it }
  }

  suspend fun startScan() = performAsync("startScan") { oblenexAdapter.scanResources() }

  suspend fun findBuildingsAndNearbyDoors(): Flow<Result<BuildingsResponse, Exception>> {

    // Loads and caches the identity that the door mapping below reads
    val profileResult = getIdentity()

    // The identity result is discarded. After a failure the door stream still runs, and each
    // response carries a null identity.
    when (profileResult) {
      is Result.Success -> profileResult.value
      is Result.Failure -> Unit
      Result.Loading -> throw IllegalStateException()
    }


    val buildingResult = getBuildings()

    // Any building failure is replaced by UnknownState. The original reason survives only in the
    // log written by handleError.
    val buildings = when (buildingResult) {
      is Result.Failure -> return flow {
        emit(Result.Failure(OblenexError.UnknownState()))
      }
      is Result.Loading -> return flow {
        emit(Result.Loading)
      }

      is Result.Success -> buildingResult.value
    }

    // The building list is captured once for the whole stream. The identity is read again on each
    // emission, so later changes to the field show up.
    return performFlow("findBuildingsAndNearbyDoors") {
      oblenexAdapter.getNearbyDoors().map {
        it.unwrapToMap(buildings, identity)
      }
    }
  }

  fun stopScan() = oblenexAdapter.stopBackgroundScan()

  suspend fun openDoor(door: Door) = performAsync("openDoor") { oblenexAdapter.openDoor(door) }
}

/**
 * Catches only Exception subclasses. The error is converted into a Failure instead of propagating.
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
 * func() runs eagerly, so only errors raised while the flow is collected reach catch. That Failure
 * becomes the final element.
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
    // The error is logged before it is mapped, so the details of UnknownState cases stay visible.
    Timber.e(e, "Something went wrong with $operationName")
    return when (e) {
        is OblenexError -> Result.Failure(e)
        is OblenexException -> Result.Failure(e.toInternalException())
        else -> Result.Failure(OblenexError.UnknownState())
    }
}

/**
 * For doors with codes A, A, B and buildings [A], the result is Success({A: [door1, door2]}), and
 * door B is dropped.
 */
private fun Result<List<Door>, Exception>.unwrapToMap(buildings: List<Building>, identity: Identity?): Result<BuildingsResponse, Exception> =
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
        // Each code is searched linearly in the building list. Unmatched codes become
        // Building.blank(), and the filter below removes them.
        buildings.find { building ->
            building.code == it.key
        } ?: Building.blank()
    }.filter { it.key != Building.blank() }
