/*
 * Wraps the throwable of a failed facility load for errors.
 */
package fi.weldevel.aaltospace.room.facility

data class LoadingError(val throwable: Throwable)
