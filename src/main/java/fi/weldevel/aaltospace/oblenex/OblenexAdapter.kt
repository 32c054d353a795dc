/*
 * Declares the door-access operations callers use: a flow of nearby-door results, scanning,
 * opening a door, clearing state, and two checks on whether an identity can connect.
 */
package fi.weldevel.aaltospace.oblenex

import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity
import kotlinx.coroutines.flow.Flow

interface OblenexAdapter {

    fun getNearbyDoors(): Flow<Result<List<Door>, Exception>>
    suspend fun openDoor(door: Door)
    suspend fun scanResources()
    fun stopBackgroundScan()

    suspend fun clear()

    fun canConnect(identity: Identity): Boolean
    fun canConnectButRequiresLogin(identity: Identity): Boolean
}
