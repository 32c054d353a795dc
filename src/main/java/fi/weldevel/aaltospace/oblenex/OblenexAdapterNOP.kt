/*
 * Implements the adapter with operations that do nothing. Scanning, opening and clearing return at
 * once, and both connection checks answer false.
 */
package fi.weldevel.aaltospace.oblenex

import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class OblenexAdapterNOP : OblenexAdapter {
    override suspend fun scanResources() {

    }

    override fun stopBackgroundScan() {
        stopBackgroundScanNop()
    }

    fun stopBackgroundScanNop() {}

    override suspend fun openDoor(door: Door) {}

    /**
     * Each call builds a new channel that nothing sends to, so a collector waits without ever
     * receiving a door result.
     */
    override fun getNearbyDoors(): Flow<Result<List<Door>, Exception>> {
        @Suppress("DEPRECATION_ERROR")
        return ConflatedBroadcastChannel<Result<List<Door>, Exception>>().asFlow()
    }

    override suspend fun clear() {

    }

    override fun canConnect(identity: Identity): Boolean {
        return false
    }

    override fun canConnectButRequiresLogin(identity: Identity): Boolean {
        return false
    }
}
