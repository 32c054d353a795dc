package fi.weldevel.aaltospace.buildings

import fi.weldevel.aaltospace.models.Building

/**
 * Receives taps on a building card or on its map button.
 */
interface BuildingsClickListener {
    fun onBuildingClicked(building: Building)
    fun onMapButtonClicked(building: Building)
}
