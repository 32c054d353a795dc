package fi.weldevel.aaltospace.oblenex

import fi.weldevel.aaltospace.utils.SessionStore
import fi.oblenex.service.OblenexException
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Minimum time for how long door must have been open before it can be assumed to be closed again.
 */
private val DELAY_DOOR_CLOSED = TimeUnit.SECONDS.toMillis(4)

// Runs func; on a retryable error calls onRetry (when given) and runs func once more
suspend fun performWithRetry(
        operationName: String,
        func: suspend () -> Unit,
        onRetry: (suspend () -> Unit)? = null) {
    // At most one retry: if func fails again after onRetry, that exception propagates as thrown.
    try {
        func()
    } catch (t: OblenexException) {
        Timber.w(t, "Something went wrong")
        // Converted first so the retry check and the rethrow both use the internal error type.
        val asOurError = t.toInternalException()
        // Without onRetry nothing is retried, even when the error is retryable.
        if (asOurError.isRetryable() && onRetry != null) {
            Timber.d(t, "Failed to perform $operationName, about to retry")
            onRetry()
            func()
        } else {
            throw asOurError
        }
    } catch (t: OblenexError) {
        Timber.w(t, "Something went wrong")
        if (t.isRetryable() && onRetry != null) {
            Timber.d(t, "Failed to perform $operationName, about to retry")
            onRetry()
            func()
        } else {
            throw t
        }
    }
}

/**
 * Returns func's result; unlike performWithRetry, a OblenexError thrown here is not caught.
 */
private suspend fun <T> performAndReturnWithRetry(
        operationName: String,
        func: suspend () -> T,
        onRetry: (suspend () -> Unit)? = null): T {
    try {
        return func()
    } catch (t: OblenexException) {
        val asOurError = t.toInternalException()
        Timber.d(t, "Failed to perform $operationName")
        if (asOurError.isRetryable() && onRetry != null) {
            Timber.d(t, "Failed to perform $operationName, about to retry")
            onRetry()
            return func()
        } else {
            throw asOurError
        }
    }
}

val SessionStore.hasToken: Boolean
    get() = hasAuthState()
