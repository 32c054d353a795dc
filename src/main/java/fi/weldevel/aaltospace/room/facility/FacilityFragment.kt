package fi.weldevel.aaltospace.room.facility

/**
 * Each key string has the same value as its constant name.
 */
const val BASE_FACILITY = "BASE_FACILITY"

const val CLOSE_ON_NAV = "CLOSE_ON_NAV"
const val SEARCH_QUERY = "SEARCH_QUERY"
