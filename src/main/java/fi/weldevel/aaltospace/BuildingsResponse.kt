/*
 * Holds each building's doors and derives the order in which they are shown. Doors are sorted by
 * name, with a "main entrance" door moved to the front. Buildings are ordered so that the one last
 * seen with a nearby door comes first, then by name.
 */
package fi.weldevel.aaltospace

import fi.weldevel.aaltospace.models.Building
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity

data class BuildingsResponse(val buildingsAndDoors: Map<Building, List<Door>>, val identity: Identity?) {
    companion object {
        /**
         * This is kept in the companion, so it outlives instances and is kept when no door is
         * nearby.
         */
        var recentScannedBuildingCode: String? = null
    }

    private fun replaceMainEntranceAsFirstEntry(doorList: List<Door>): List<Door> {
        // The search runs before sorting, so among several matches the first in the given order
        // wins.
        val mainEntranceDoor = doorList.find { it.name.contains("main entrance", true) }
        val resultDoorsList = doorList.toMutableList()
        // sort the doors by name
        resultDoorsList.sortBy { it.name }
        val itemToReplace = mainEntranceDoor ?: return resultDoorsList
        resultDoorsList.remove(itemToReplace)
        resultDoorsList.add(0, itemToReplace)
        return resultDoorsList
    }

    // Remembers the building of a nearby door, then sorts that building first and the rest by name
    private fun prioritize(buildingMap: Map<Building, List<Door>>): Map<Building, List<Door>> {
        // If several buildings have a nearby door, the last one iterated decides the code.
        for (entry in buildingMap) {
            val nearbyDoor = entry.value.find { door -> door.isNearby }
            if (nearbyDoor != null) {
                recentScannedBuildingCode = nearbyDoor.buildingCode
            }
        }

        // False sorts before true, so with codes A and B and recent code B, B comes first, then A.
        return buildingMap.toSortedMap(compareBy<Building> { it.code != recentScannedBuildingCode }.thenBy { it.name })
    }

    /**
     * This is recomputed, and may update the shared code, on every read.
     */
    val sortedBuildingsAndDoors: Map<Building, List<Door>> get() = prioritize(buildingsAndDoors.map { it.key to replaceMainEntranceAsFirstEntry(it.value) }.toMap())
}
