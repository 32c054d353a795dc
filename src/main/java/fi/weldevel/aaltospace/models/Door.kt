/*
 * Wraps a door resource and an optional scan result, deriving identity, building code,
 * connectability and a signal-strength bucket from them. A door counts as nearby only when a scan
 * resource is attached, and as connectable only when it is nearby and not opening or open.
 */
package fi.weldevel.aaltospace.models

import fi.oblenex.service.OblenexResource

data class Door(
    private val resource: OblenexResource,
    private val scanResource: OblenexResource? = null,
    val state: State
) {
    enum class State {
        NONE,
        NEARBY,
        NOT_AVAILABLE,
        NOT_FOUND,
        NOT_PERMITTED,
        OPEN,
        OPENING,
    }

    companion object {
        val ACTIVE_STATES = setOf(State.OPENING, State.OPEN)

        fun fromNearby(resource: OblenexResource) =
            Door(resource, state = State.NOT_AVAILABLE)

        fun from(resource: OblenexResource, state: State, scanResource: OblenexResource?) =
            Door(resource, scanResource, state)
    }

    val macAddress
        get() = requireNotNull(resource.macAddress)

    val id
        get() = requireNotNull(resource.doorId)

    /**
     * Takes the text before the first underscore, so an id without one yields the whole id.
     */
    val buildingCode
        get() = id.substringBefore("_")

    val name
        get() = resource.description ?: ""

    val floor
        get() = resource.floorInfo

    val res
        get() = resource

    val isNearby
        get() = scanResource != null

    val isConnectable
        get() = isNearby && !ACTIVE_STATES.contains(state)

    private val signalStrength: Int
        get() { return scanResource?.rssi ?: -100 }

    val signalStrengthEnum: SignalStrength
        get() {
            // A missing scan gives -100, which falls outside every range and maps to NONE; for
            // example -70 lands in MEDIUM, and any positive value also gives NONE.
            return when (signalStrength) {
                in 0 downTo -60 -> SignalStrength.HIGH
                in -61 downTo -80 -> SignalStrength.MEDIUM
                in -81 downTo -99 -> SignalStrength.LOW
                else -> SignalStrength.NONE
            }
        }

    enum class SignalStrength {
        NONE,
        LOW,
        MEDIUM,
        HIGH,
    }
}
