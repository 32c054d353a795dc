/*
 * Represents a loading state, a success holding a value, or a failure holding a reason.
 */
package fi.weldevel.aaltospace.api

sealed class Result<out Success, out Failure> {
    data class Success<Success>(val value: Success): Result<Success, Nothing>()
    data class Failure<Failure>(val reason: Failure): Result<Nothing, Failure>()
    object Loading : Result<Nothing, Nothing>()
}
