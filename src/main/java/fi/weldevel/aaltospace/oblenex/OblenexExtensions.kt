/*
 * Turns callback-based OblenexService calls into suspend functions, where each await hands the SDK
 * a one-shot callback that resumes the waiting coroutine. On success the caller gets Unit or a
 * resource list. SDK failure codes go through Int.toInternalException and are thrown as
 * OblenexError, while resource connection returns its outcome as a value instead. Refresh and
 * disconnect check isConnected first and finish at once without it. The two predicates at the end
 * sort mapped errors into two groups that do not overlap: retryable and recoverable.
 */
package fi.weldevel.aaltospace.oblenex

import fi.oblenex.service.OblenexCredential
import fi.oblenex.service.OblenexException
import fi.oblenex.service.OblenexResource
import fi.oblenex.service.OblenexService
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspend extension functions for Oblenex service - These functions
 * correspond to their non-suspending versions.
 **/
inline val OblenexService.isNotConnected get() = !isConnected

/**
 * Builds a fresh ResultCallback on each call, tied to the one continuation it resumes; connect,
 * refresh and disconnect all use it.
 */
private fun callback(continuation: CancellableContinuation<Unit>) =
    object : OblenexService.ResultCallback {
        override fun onSuccess() = continuation.resume(Unit)

        override fun onError(code: Int) {
            // The awaiting caller receives the mapped OblenexError as a thrown exception; for
            // example, code 29 is thrown as AuthTokenExpired.
            val exception = code.toInternalException()
            continuation.resumeWithException(exception)
        }

    }

/**
 * SDK outcomes never throw here. Denial, not-found and errors all resume normally as a
 * OblenexResourceState, so callers must check which state they got. Unlike the other awaits, this
 * suspension is not cancellable.
 */
suspend fun OblenexService.connectToRes(resource: OblenexResource): OblenexResourceState =
    suspendCoroutine { continuation ->
        connectToResource(resource, object : OblenexService.BLEResourceCallback {
            // Each state carries the resource the SDK reports back, which may be null, not the
            // resource argument passed in.
            override fun onAccessDenied(res: OblenexResource?, code: Int) {
                Timber.d("connectToResource: ${res?.doorId} => onAccessDenied")
                continuation.resume(OblenexResourceState.Denied(res, code))
            }

            override fun onAccessGranted(res: OblenexResource?) {
                Timber.d("connectToResource: ${res?.doorId} => onAccessGranted")
                continuation.resume(OblenexResourceState.AccessGranted(res))
            }

            override fun onResourceNotFound(res: OblenexResource?) {
                Timber.d("connectToResource: ${res?.doorId} => onResourceNotFound")
                continuation.resume(OblenexResourceState.NotFound(res))
            }

            override fun onError(res: OblenexResource?, code: Int) {
                Timber.d("onError: ${res?.doorId} => code: $code")
                continuation.resume(OblenexResourceState.Error(res, code))
            }

            override fun onSelectResource(
                resources: MutableList<OblenexResource>,
                callback: OblenexService.SelectResourceCallback
            ) {
            }

        })
    }

suspend fun OblenexService.awaitConnect(credentials: OblenexCredential) =
    suspendCancellableCoroutine<Unit> { continuation ->
        Timber.d("About to connect")
        connect("", credentials, callback(continuation))
    }

suspend fun OblenexService.awaitRefresh(credentials: OblenexCredential) =
    suspendCancellableCoroutine<Unit> { continuation ->
        if (isConnected) {
            Timber.d("About to awaitRefresh")
            refresh(credentials, callback(continuation))
        } else {
            Timber.d("About to awaitRefresh - Not connected")
            // With no connection the SDK is not contacted and the call returns normally, so a
            // caller cannot tell a skipped refresh from a successful one.
            continuation.resume(Unit)
        }
    }


suspend fun OblenexService.awaitDisconnect() =
    suspendCancellableCoroutine<Unit> { continuation ->
        if (isConnected) {
            Timber.d("About to disconnect")
            disconnect(callback(continuation))
        } else {
            Timber.d("About to disconnect - ALREADY DISCONNECTED")
            // Disconnecting a service that is already disconnected counts as success, so repeated
            // calls do not throw.
            continuation.resume(Unit)
        }
    }

/**
 * Unlike the Unit awaits, this suspension is not cancellable, so a cancelled caller stays
 * suspended until the SDK answers.
 */
@Suppress("USELESS_CAST")
suspend fun OblenexService.awaitDoors(
    shouldSync: Boolean,
    onSync: () -> Unit
): List<OblenexResource> =
    suspendCoroutine { continuation ->
        Timber.d("About to fetch resources, will perform sync: $shouldSync")
        getOblenexResourceList(
            shouldSync,
            object : OblenexService.OblenexResourceListCallback {
                override fun onSuccess(resources: MutableList<OblenexResource>?) {
                    // A null list from the SDK is treated as no resources.
                    val list = (resources)?.toList() ?: emptyList()
                    // onSync runs inside the SDK callback before the caller resumes, and only for
                    // a successful fetch that asked to sync.
                    if (shouldSync) onSync()
                    Timber.d("awaitDoors => onSuccess: a total of ${list.size} resources")
                    continuation.resume(list as List<OblenexResource>)
                }

                // A failed fetch throws the mapped OblenexError, and onSync is not called.
                override fun onError(code: Int) =
                    continuation.resumeWithException(code.toInternalException())
            })
    }

/**
 * Logs the SDK exception with its stack trace, then maps only its errorCode, so the returned error
 * keeps neither the message nor the cause.
 */
fun OblenexException.toInternalException(): OblenexError {
    Timber.e(this, "Something went wrong; the code is $this")
    return errorCode.toInternalException()
}

/**
 * True for the errors mapped from codes 29, -4 and 48; none of these is also recoverable.
 */
fun OblenexError.isRetryable(): Boolean {
    return this is OblenexError.AuthTokenExpired ||
            this is OblenexError.BadResource ||
            this is OblenexError.RefreshFailed
}

/**
 * True for the errors mapped from codes 16, -5 and -12; UnknownState and the permission or
 * hardware errors fall in neither group.
 */
fun OblenexError.isRecoverable(): Boolean {
    return this is OblenexError.BleAlreadyActive ||
            this is OblenexError.GattError ||
            this is OblenexError.OutOfRange
}

// Maps a Oblenex SDK error code to the app's error type
fun Int.toInternalException(): OblenexError {
    // Codes not listed, for example 7, produce UnknownState; the new error is logged as the
    // throwable, so its stack trace points here.
    return when (this) {
        -12 -> OblenexError.OutOfRange()
        -2 -> OblenexError.MissingBluetooth()
        4 -> OblenexError.NotConnected()
        6 -> OblenexError.LoginFailed()
        16 -> OblenexError.BleAlreadyActive()
        19 -> OblenexError.MissingLocationPermission()
        25 -> OblenexError.MissingDeviceLock()
        29 -> OblenexError.AuthTokenExpired()
        48 -> OblenexError.RefreshFailed()
        -5 -> OblenexError.GattError()
        -4 -> OblenexError.BadResource()
        else ->
            OblenexError.UnknownState().also {
                Timber.e(it, "Unknown oblenex error; the code is $this")
            }
    }
}
