/*
 * Holds the radius, in kilometres, that LocationChecker allows around its center point.
 */
@file:JvmName("LocationCheckerKt")

package fi.weldevel.aaltospace.utils

const val MAX_DISTANCE_KM = 1.04
