/*
 * Lists the error cases the adapter throws or sends as failures. MissingLocation carries the
 * exception from the failed location settings check.
 */
package fi.weldevel.aaltospace.oblenex

/**
 * Subclasses Exception so every case can be thrown and caught as one OblenexError type.
 */
sealed class OblenexError : Exception() {
    class AuthStateException : OblenexError()
    class MissingLocation(
            val solvableExe: Exception?
    ) : OblenexError()

    /**
     * requireUserOblenexAccess sets this to true when the identity has access but no token is
     * stored.
     */
    class Unauthorized(val solvableByReLogin: Boolean) : OblenexError()

    class AuthTokenExpired : OblenexError()

    class BadResource : OblenexError()

    class BleAlreadyActive : OblenexError()

    class GattError : OblenexError()

    class LoginFailed : OblenexError()

    class MissingBluetooth : OblenexError()

    class MissingDeviceLock : OblenexError()

    class MissingLocationPermission : OblenexError()

    class RefreshFailed : OblenexError()

    class NotConnected : OblenexError()

    class OutOfRange : OblenexError()

    class UnknownState : OblenexError()
}
