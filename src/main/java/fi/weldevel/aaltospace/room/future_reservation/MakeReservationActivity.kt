package fi.weldevel.aaltospace.room.future_reservation

/**
 * Each key's value equals its name. Changing a value breaks any data keyed by the old string.
 */
const val DATE = "DATE"
const val DURATION = "DURATION"
const val FACILITY = "FACILITY"
const val RESERVATION = "RESERVATION"
