/*
 * Connects the signed-in session to the door service and publishes door lists and states through
 * the mediator's flow. scanResources emits Loading, checks access, location permission and
 * location settings, and connects or refreshes with credentials built from a fresh ID token. It
 * then fills the mediator's door cache, emits Success and starts a background scan whose callbacks
 * update single doors by MAC address. openDoor finds the door in that cache and maps the service's
 * answer onto the door's state. Both paths catch exceptions and send them as Failure rather than
 * throw them.
 */
package fi.weldevel.aaltospace.oblenex

import fi.weldevel.aaltospace.utils.SessionStore
import fi.oblenex.service.OblenexException
import timber.log.Timber
import java.util.concurrent.TimeUnit
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import fi.weldevel.aaltospace.api.IRealService
import fi.weldevel.aaltospace.api.Result
import fi.weldevel.aaltospace.models.Door
import fi.weldevel.aaltospace.models.Identity
import fi.weldevel.aaltospace.utils.SyncPrefs
import fi.weldevel.aaltospace.utils.withFreshToken
import fi.oblenex.service.OblenexCredential
import fi.oblenex.service.OblenexResource
import fi.oblenex.service.OblenexService
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService

/**
 * Minimum time for how long door must have been open before it can be assumed to be closed again.
 */
private val DELAY_DOOR_CLOSED = TimeUnit.SECONDS.toMillis(4)

// Runs func; on a retryable error calls onRetry (when given) and runs func once more
suspend fun performWithRetry(
        operationName: String,
        func: suspend () -> Unit,
        onRetry: (suspend () -> Unit)? = null) {
    // At most one retry happens: if the second func() call throws, that exception escapes as is,
    // because a throw inside a catch block is not caught by the sibling catch.
    try {
        func()
    } catch (t: OblenexException) {
        Timber.w(t, "Something went wrong")
        // When no retry happens, the converted error is thrown in place of the library exception.
        val asOurError = t.toInternalException()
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
    // The same single-retry rule applies: the second call's result is returned, and its exception
    // propagates unconverted.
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

/**
 * Both connection checks treat the token as present whenever the session store reports an auth
 * state.
 */
val SessionStore.hasToken: Boolean
    get() = hasAuthState()

class OblenexAdapterReal(
    private val ctx: Context,
    private val apiService: IRealService,
    private val authService: AuthorizationService,
    private val sessionStore: SessionStore,
    private val prefs: SyncPrefs
): OblenexAdapter {

    // Set while openDoorInternal waits on the service. Scan callbacks skip their updates while it
    // is true, and every outcome of openDoorInternal resets it.
    private var isOpeningDoor: Boolean = false
    // Created on first use, so constructing the adapter does not touch the service.
    private val bws: OblenexService by lazy { OblenexService.getInstance(ctx, "") }
    // Holds cachedDoors and the flow that getNearbyDoors returns. Every result and door update in
    // this class goes through it.
    private val mediator = Mediator()

    companion object {
        const val TAG = "OblenexAdapter"
    }

    override fun stopBackgroundScan() {
        stopBackgroundScanSafely()
    }

    override fun getNearbyDoors(): Flow<Result<List<Door>, Exception>> =
        mediator.nearbyDoors

    // The two checks exclude each other: with access, exactly one holds, depending on the token;
    // without access, neither holds.
    override fun canConnect(identity: Identity) =
        identity.hasAccessToOblenex && sessionStore.hasToken

    override fun canConnectButRequiresLogin(identity: Identity) =
        identity.hasAccessToOblenex && !sessionStore.hasToken


    // Only fine location counts; without it, MissingLocationPermission is thrown.
    private fun requireLocationPermission(ctx: Context) {
        if (ContextCompat.checkSelfPermission(
                ctx,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            throw OblenexError.MissingLocationPermission()
        }
        Timber.d("requireLocationPermission => Permission granted")
    }

    private suspend fun requireLocation(ctx: Context) {
        // A failed settings check becomes MissingLocation, carrying the task's exception.
        when (val status = checkLocationSettings(ctx)) {
            is SettingsResult.Ok -> {
                Timber.d("requireLocation => Location settings are ok")
            }
            is SettingsResult.Failed -> {
                throw OblenexError.MissingLocation(status.exception)
            }
        }
    }

    private suspend fun requireUserOblenexAccess() {
        // The identity is fetched from the API on each init, and any exception from this call
        // propagates out of init.
        val identity = apiService.identity(sessionStore.identityId)
        if (!canConnect(identity)) {
            // Unauthorized(true) means the identity has access but no token is stored.
            // Unauthorized(false) means the identity has no access.
            if (canConnectButRequiresLogin(identity)) {
                throw OblenexError.Unauthorized(true)
            }
            throw OblenexError.Unauthorized(false)
        }
    }


    private suspend fun checkLocationSettings(
        context: Context
    ): SettingsResult {
        // Bridges the settings Task into a suspend call: the coroutine stays suspended until the
        // task's completion listener resumes it.
        return suspendCoroutine { cont ->

            val locationRequest = LocationRequest().apply {
                // The settings are checked against a high-accuracy location request.
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }

            val settingsBuilder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
            val client = LocationServices.getSettingsClient(context)
            val task = client.checkLocationSettings(settingsBuilder.build())

            task.addOnCompleteListener { task ->
                try {
                    val result = if (task.isSuccessful) {
                        SettingsResult.Ok
                    } else {
                        SettingsResult.Failed(task.exception)
                    }
                    cont.resume(result)
                } catch (ex: Throwable) {
                    // Fall back to assuming location is available
                    Timber.e(ex, "Failed to check if user has location enabled")
                    cont.resume(SettingsResult.Ok)
                }
            }
        }
    }
    private suspend fun credentials(): OblenexCredential? {
        // With no stored auth state this returns null, and connect and refresh then return early
        // without touching the service.
        val authState = this.sessionStore.getAuthState()
            ?: return null
        Timber.d("credentials => about to create credentials")
        // The callback writes whatever auth state withFreshToken hands back into the store, and
        // the returned ID token is saved as the latest one.
        val idToken = authState.withFreshToken(authService)
            { authState -> this.sessionStore.setAuthState(authState) }
        this.sessionStore.setLatestIdToken(idToken)
        val credential = OblenexCredential.Builder(2)
            .setAuthenticationDomain("")
            .setAuthenticationToken(idToken)
            .build()
        Timber.d("credentials => about to use the idToken")
        return credential
    }

    private fun printIdToken() {
        val authState = this.sessionStore.getAuthState()
        if (authState != null) {
            Timber.d("printIdToken => ${authState.idToken}")
        }
        val newAuthState = this.sessionStore.getLatestIdToken()
        if (newAuthState != null) {
            Timber.d("latestIdToken => $newAuthState")
        }
    }

    /**
     * The order matters: Loading is emitted first, then access, permission and location settings
     * are checked, each throwing a OblenexError that scanResources turns into a Failure. Only
     * then is the service touched.
     */
    private suspend fun init() {
        mediator.send(Result.Loading)
        requireUserOblenexAccess()
        requireLocationPermission(ctx)
        requireLocation(ctx)
        // There are three outcomes. When connected, init goes to refreshIfNeeded; when
        // isNotConnected, it goes to connect. When the service reports neither, init only logs and
        // returns, and scanResources carries on to the door fetch.
        if (!bws.isConnected) {
            if (bws.isNotConnected) {
                connect()
                return
            }
            Timber.e("Something is wrong with init")
            return
        }
        refreshIfNeeded()
    }

    private suspend fun connect() {
        try {
            // Repeats init's check, so connect returns without effect if the state changed.
            if (!bws.isNotConnected) {
                return
            }
            Timber.d("connect()")
            mediator.send(Result.Loading)
            val credential =
                credentials()
            if (credential == null) {
                return
            }
            // clear swallows its own errors, so a failed disconnect does not stop the connect
            // attempt. The sync mark is reset there and set again only after awaitConnect returns.
            clear()
            bws.awaitConnect(credential)
            prefs.updateSync()
        } catch (e: Exception) {
            Timber.e(e, "Something went wrong while connecting")
            throw e
        }
    }

    private suspend fun refreshIfNeeded() {
        // Refresh runs only when the service reports the authentication token as invalid.
        if (!bws.isAuthenticationTokenValid) {
            try {
                refresh()
            } catch (e: Exception) {
                Timber.e(e, "Something went wrong while refreshIfNeeded")
                throw e
            }
        }
    }

    // refresh is also the onRetry step for scanResources and openDoor, so it runs there whatever
    // the service reports about the token.
    private suspend fun refresh() {
        try {
            Timber.d("About to refresh")
            mediator.send(Result.Loading)
            val credential =
                credentials()
            if (credential == null) {
                return
            }
            bws.awaitRefresh(credential)
        } catch (e: Exception) {
            Timber.e(e, "Something went wrong while refreshing")
            throw e
        }
    }

    // Errors are logged and swallowed, so callers never see a failed disconnect. If
    // awaitDisconnect throws, prefs.reset is skipped.
    override suspend fun clear() {
        try {
            bws.awaitDisconnect()
            prefs.reset()
        } catch (e: Exception) {
            Timber.e(e, "Something went wrong while clearing state")
        }
    }

    private suspend fun getDoors(): List<Door> {
        // No onRetry is passed, so a retryable exception is only converted and thrown. Retrying is
        // left to the performWithRetry call around getDoors.
        return performAndReturnWithRetry("getDoors", {
            val nearbyDoors = bws.awaitDoors(prefs.getShouldSync()) {
                prefs.updateSync()
            }
            nearbyDoors.map { Door.fromNearby(it) }
        })
    }

    override suspend fun scanResources() {
        try {
            // init runs under its own retry before any doors are fetched. If it still fails, the
            // catch below sends a Failure, and the fetch never runs.
            performWithRetry("init", { init() }, { refresh() })
            performWithRetry("startScanInternal", {
                mediator.send(Result.Loading)
                val doors = getDoors()
                // The cache is replaced, not merged, so openDoor only finds doors from the latest
                // fetch.
                with(mediator.cachedDoors) {
                    clear()
                    addAll(doors)
                }
                mediator.send(Result.Success(doors))
                // The scan starts only after the cache is filled and Success is sent.
                startScanInternal()
            }, { refresh() })
        } catch (e: Exception) {
            // For example, an AuthorizationException of type INVALID_GRANT becomes
            // AuthStateException. Any other AuthorizationException is sent unchanged, and any
            // other exception type becomes UnknownState.
            val internalError = when {
                e is OblenexException -> e.toInternalException()
                e is OblenexError -> e
                e is AuthorizationException -> if (e.type == AuthorizationException.TokenRequestErrors.INVALID_GRANT.type) {
                    OblenexError.AuthStateException()
                } else {
                    e
                }
                else -> OblenexError.UnknownState()
            }
            mediator.send(Result.Failure(internalError))
        }
    }

    private fun startScanInternal() {
        // Returns early when a scan is already active, so repeated scans and openDoor retries do
        // not register a second callback.
        if (bws.isBackgroundScanActive) {
            Timber.d("startScanInternal => background scan is already active")
            return
        }
        bws.startBackgroundScan(
            object : OblenexService.BackgroundScanCallback() {
                override fun onResourceFound(res: OblenexResource?) {
                    // A found door becomes NEARBY, with the resource attached and the MAC address
                    // as the key.
                    if (!isOpeningDoor) {
                        res?.let {
                            mediator.update(res.macAddress) { door ->
                                door.copy(
                                    state = Door.State.NEARBY,
                                    scanResource = res
                                )
                            }
                        }
                    }
                }

                override fun onResourceLost(res: OblenexResource?) {
                    Timber.d("backgroundScan => onResourceLost ${res?.doorId}")
                    // A lost door becomes NOT_AVAILABLE and drops its resource, unless a door is
                    // being opened.
                    if (!isOpeningDoor) {
                        res?.let {
                            mediator.update(res.macAddress) { door ->
                                door.copy(
                                    state = Door.State.NOT_AVAILABLE,
                                    scanResource = null
                                )
                            }
                        }
                    }
                }

                // A scan error stops the scan and sends a Failure. Scanning resumes only when
                // scanResources or an openDoor retry starts it again.
                override fun onError(code: Int) {
                    Timber.e("startBackgroundScan, onError code: $code")
                    stopBackgroundScanSafely()
                    mediator.send(Result.Failure(code.toInternalException()))
                }
            })
    }

    fun stopBackgroundScanSafely() {
        // Any exception from the service is ignored, so callers such as the scan error callback
        // never see it.
        try {
            if (bws.isBackgroundScanActive) {
                Timber.d("stop => about to stop background scan")
                bws.stopBackgroundScan();
            }
        } catch (e: Exception) {
            //NOP
        }
    }

    override suspend fun openDoor(door: Door) {
        try {
            Timber.d("About to connect to a resource")
            // Matches by id against the cache filled by scanResources. A door missing from the
            // latest fetch is ignored, with only a debug log.
            val cachedDoor = mediator.cachedDoors.firstOrNull { it.id == door.id }
            if (cachedDoor == null) {
                Timber.d("Door was not found")
                return
            }
            // On a retryable error, the retry step refreshes credentials, fetches doors and
            // restarts the scan, then opens the same cachedDoor once more.
            performWithRetry("openDoorInternal", { openDoorInternal(cachedDoor) }, {
                refresh()
                getDoors()
                startScanInternal()
            })
        } catch (e: Exception) {
            Timber.e(e, "Something went wrong while opening door")
            // This mapping has no AuthorizationException case, so such an exception here becomes
            // UnknownState.
            val internalError = when (e) {
                is OblenexError -> e
                is OblenexException -> e.toInternalException()
                else -> OblenexError.UnknownState()
            }
            mediator.send(Result.Failure(internalError))
        }
    }

    private suspend fun openDoorInternal(door: Door) {
        // Returns without change while the service already has an operation running.
        if (bws.isOperationActive) {
            Timber.d("Already attempting to open a door")
            return
        }
        Timber.d("About to open ${door.res}")
        mediator.update(door.macAddress) {
            door.copy(state = Door.State.OPENING)
        }
        isOpeningDoor = true
        // A door with no res makes requireNotNull throw IllegalArgumentException. Like any error
        // from connectToRes, it clears the flag and propagates, and openDoor reports it as
        // UnknownState.
        val state = try {
            val res = requireNotNull(door.res)
            bws.connectToRes(res)
        } catch (e: Exception) {
            isOpeningDoor = false
            throw e
        }
        // Each branch clears isOpeningDoor first and updates the door by the MAC address in the
        // returned state, with the DELAY_DOOR_CLOSED delay.
        when (state) {
            is OblenexResourceState.AccessGranted -> {
                isOpeningDoor = false
                mediator.update(state.res?.macAddress, DELAY_DOOR_CLOSED) {
                    door.copy(scanResource = null, state = Door.State.OPEN)
                }
            }
            is OblenexResourceState.NotFound -> {
                isOpeningDoor = false
                mediator.update(state.res?.macAddress, DELAY_DOOR_CLOSED) {
                    door.copy(scanResource = null, state = Door.State.NOT_FOUND)
                }
            }
            is OblenexResourceState.Denied -> {
                isOpeningDoor = false
                mediator.update(state.res?.macAddress, DELAY_DOOR_CLOSED) {
                    it.copy(scanResource = null, state = Door.State.NOT_PERMITTED)
                }
            }
            is OblenexResourceState.Error -> {
                isOpeningDoor = false
                // Error codes split three ways. Retryable ones stop the scan and throw, so
                // openDoor's retry step runs. Unrecoverable ones stop the scan, mark the door
                // NOT_PERMITTED and throw. The rest only mark the door NOT_FOUND.
                val e = state.code.toInternalException()
                if (e.isRetryable()) {
                    stopBackgroundScanSafely()
                    throw e
                }
                if (!e.isRecoverable()) {
                    stopBackgroundScanSafely()
                    mediator.update(state.res?.macAddress, DELAY_DOOR_CLOSED) {
                        door.copy(scanResource = null, state = Door.State.NOT_PERMITTED)
                    }
                    // The throw comes after the update, so the door shows NOT_PERMITTED while
                    // openDoor sends the Failure.
                    throw e
                }
                mediator.update(state.res?.macAddress, DELAY_DOOR_CLOSED) {
                    door.copy(scanResource = null, state = Door.State.NOT_FOUND)
                }
            }
        }
    }

}
