package fi.weldevel.aaltospace.room.future_reservation

/**
 * File-private constant, so other files cannot refer to it.
 */
private const val VALID = -1
