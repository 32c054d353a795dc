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

class DataProviderKotlin (
  private var service: IRealService,
  val oblenexAdapter: OblenexAdapter,
  private val sessionStore: SessionStore,
) {

  private var buildings: List<Building> = emptyList()
    set(value) {
      // Sorting here keeps every cached list ordered, whichever path assigns it.
      field = value.sorted()
    }

  var identity: Identity? = null

  fun isOblenexEnabled(identity: Identity) = oblenexAdapter.canConnect(identity)

  suspend fun getBuildingsAndIdentity(): Result<Pair<Identity, List<Building>>, Exception> = performAsync("getBuildingsAndProfile") {
    // An empty list counts as not cached, so an empty response is fetched again on every call.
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

    // A failed identity load does not stop the scan; the door mapping then receives a null
    // identity. Loading is not expected from a suspend call, so it throws.
    when (profileResult) {
      is Result.Success -> profileResult.value
      is Result.Failure -> Unit
      Result.Loading -> throw IllegalStateException()
    }


    val buildingResult = getBuildings()

    // Any building failure is reported as UnknownState; the underlying exception is not emitted.
    val buildings = when (buildingResult) {
      is Result.Failure -> return flow {
        emit(Result.Failure(OblenexError.UnknownState()))
      }
      is Result.Loading -> return flow {
        emit(Result.Loading)
      }

      is Result.Success -> buildingResult.value
    }

    return performFlow("findBuildingsAndNearbyDoors") {
      oblenexAdapter.getNearbyDoors().map {
        // The identity property is read on each emitted item, so a later assignment is picked up.
        it.unwrapToMap(buildings, identity)
      }
    }
  }

  fun stopScan() = oblenexAdapter.stopBackgroundScan()

  suspend fun openDoor(door: Door) = performAsync("openDoor") { oblenexAdapter.openDoor(door) }
}
