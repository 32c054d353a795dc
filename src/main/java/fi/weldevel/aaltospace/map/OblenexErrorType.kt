package fi.weldevel.aaltospace.map

import fi.weldevel.aaltospace.R

/**
 * A door error as the map shows it: title and, where the user can resolve it, the action's title
 * (string resources).
 */
enum class OblenexErrorType(val title: Int, val actionTitle: Int?) {
    Unauthorized(R.string.doors_error_unauthorized, null),
    UnauthorizedWithLogin(R.string.doors_error_unauthorized, R.string.doors_error_unauthorized_resolve),
    Bluetooth(R.string.doors_error_bluetooth, R.string.doors_error_bluetooth_resolve),
    MissingDeviceLock(R.string.doors_error_no_device_lock, null),
    LocationPermission(R.string.doors_error_location_permission, R.string.doors_error_location_resolve),
    Location(R.string.doors_error_location_off, R.string.doors_error_location_off_resolve),
    Common(R.string.doors_error_common, R.string.doors_error_common_resolve)
}
