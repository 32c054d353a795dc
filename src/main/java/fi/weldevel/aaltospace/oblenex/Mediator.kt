/*
 * Keeps a mutable cache of doors and publishes door lists to collectors of nearbyDoors. Both send
 * and update queue messages to one actor with unlimited capacity. The actor forwards each result
 * to a conflated broadcast channel, then waits for that message's delay before taking the next, so
 * results come out in the order queued. update edits the cached door with the given MAC address
 * and then publishes a copy of the whole cache.
 */
package fi.weldevel.aaltospace.oblenex

import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Door
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.actor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

class Mediator {

    // Publishes each message, then waits for its delay before taking the next one
    private val _actor: SendChannel<Message> = GlobalScope.actor<Message>(capacity = Channel.UNLIMITED) {
        for (msg in channel) {
            _nearbyDoors.trySend(msg.data)
            delay(msg.delayInMillis)
        }
    }

    /**
     * Replaced entries move to the end, because updateBy removes the old door and appends the new
     * one.
     */
    val cachedDoors: MutableList<Door> = mutableListOf()

    /**
     * Conflated, so a slow collector sees only the newest list and misses the ones in between.
     */
    private val _nearbyDoors = ConflatedBroadcastChannel<Result<List<Door>, Exception>>()
    @Suppress("DEPRECATION_ERROR")
    val nearbyDoors: Flow<Result<List<Door>, Exception>> = _nearbyDoors.asFlow()

    fun send(result: Result<List<Door>, Exception>) = GlobalScope.launch {
        _actor.send(Message(data = result, delayInMillis = 0L))
    }

    /**
     * A null MAC returns without publishing anything. If no door matches, or func returns null,
     * the cache stays the same but a snapshot is still queued.
     */
    fun update(macAddress: String?, delayInMillis: Long = 0L, func: (Door) -> Door?) {
        if (macAddress == null) return

        updateBy(cachedDoors, macAddress) { _ ->
            val door = cachedDoors.firstOrNull { door -> door.macAddress == macAddress }
            if (door != null) {
                func(door)
            } else {
                null
            }
        }

        // toList copies the cache, so later edits do not change a list that was already published.
        _actor.trySend(Message(data = Result.Success(cachedDoors.toList()), delayInMillis = delayInMillis))
    }

    /**
     * Only the first match is replaced. For example, updating A in [A, B, C] gives [B, C, A'].
     */
    private fun updateBy(str: MutableList<Door>, macAddress: String?, func: (Door) -> Door?) {
        val obj = str.firstOrNull { door -> door.macAddress == macAddress }
        if (obj != null) {
            val newObj = func(obj)

            if (newObj != null) {
                str.remove(obj)
                str.add(newObj)
            }
        }
    }

    private data class Message(val data: Result<List<Door>, Exception>, val delayInMillis: Long)

}
