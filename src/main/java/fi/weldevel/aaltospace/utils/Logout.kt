/*
 * Signs the user out and wipes local state. Invoking it launches one coroutine on GlobalScope that
 * signs out of AuthUI, then clears the data store, Intercom, the Oblenex adapter and the session
 * store, in that order. invoke returns without waiting for these steps.
 */
package fi.weldevel.aaltospace.utils

import android.content.Context
import com.firebase.ui.auth.AuthUI
import fi.weldevel.aaltospace.oblenex.OblenexAdapter
import fi.weldevel.aaltospace.models.DataStore
import io.intercom.android.sdk.Intercom
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Logout(
    private val context: Context,
    private val dataStore: DataStore,
    private val intercom: Intercom,
    private val oblenexAdapter: OblenexAdapter,
    private val authUI: AuthUI,
    private val sessionStore: SessionStore
) {
    operator fun invoke() {
        GlobalScope.launch {
            authUI.signOut(context)
            dataStore.clear()
            intercom.reset()
            oblenexAdapter.clear()
            sessionStore.clear()
        }
    }
}
