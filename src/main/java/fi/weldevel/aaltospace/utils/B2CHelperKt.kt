@file:JvmName("B2CHelperKt")

package fi.weldevel.aaltospace.utils

import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until a fresh token is delivered; a refresh error is rethrown from the suspension
 * point.
 */
suspend fun AuthState.withFreshToken(service: AuthorizationService, onSuccess: (AuthState) -> Unit) =
    suspendCancellableCoroutine<String> { continuation ->
        performActionWithFreshTokens(service, AuthState.AuthStateAction { _, tok, ex ->
            if (ex == null) continuation.resume(tok!!)
            else continuation.resumeWithException(ex)
        })
        // Runs as soon as the request is issued, whether or not the token callback has fired yet.
        onSuccess(this)
    }
