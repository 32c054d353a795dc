package fi.weldevel.aaltospace.buildings

import fi.weldevel.aaltospace.models.Door

/**
 * Receives a door row's taps: opening the door, or showing it on the map.
 */
interface DoorsClickListener {
    fun onDoorClicked(door: Door)
    fun onMapClicked(door: Door)
}
