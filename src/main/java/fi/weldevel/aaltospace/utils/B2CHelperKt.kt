/*
 * Wraps AppAuth's callback-based performActionWithFreshTokens in a suspending call that returns
 * the token. It first hands the receiver AuthState to onSuccess, and rethrows any reported
 * exception in the calling coroutine.
 */
@file:JvmName("B2CHelperKt")

package fi.weldevel.aaltospace.utils

import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun AuthState.withFreshToken(service: AuthorizationService, onSuccess: (AuthState) -> Unit) =
    suspendCancellableCoroutine<String> { continuation ->
        performActionWithFreshTokens(service, AuthState.AuthStateAction { _, tok, ex ->
            if (ex == null) {
                // Runs only once the token callback has delivered a token.
                onSuccess(this)
                continuation.resume(tok!!)
            }
            else continuation.resumeWithException(ex)
        })
    }
