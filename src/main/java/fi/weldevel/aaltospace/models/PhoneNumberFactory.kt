/*
 * Builds a Phone for the current user from the first source that is available: the signed-in
 * Firebase user, then a phone number kept in SessionStore, then the ID token of the stored auth
 * state read as a JWT.
 */
package fi.weldevel.aaltospace.models

import com.auth0.android.jwt.JWT
import com.google.firebase.auth.FirebaseAuth
import fi.weldevel.aaltospace.utils.SessionStore
import java.util.Objects
import timber.log.Timber

class PhoneNumberFactory(
    private val sessionStore: SessionStore,
    private val firebaseAuth: FirebaseAuth
) {

    fun provide(): Phone {
        val firebaseUser = firebaseAuth.currentUser
        return try {
            when {
                firebaseUser != null -> {
                    Timber.d("about to provide a Phone from Firebase")
                    return Phone.Factory.from(firebaseUser)
                }
                sessionStore.phoneNumber != null -> {
                    return Phone.Factory.from(sessionStore.phoneNumber!!)
                }
                else -> {
                    Timber.d("about to provide a Phone from JWT")
                    // A missing auth state or ID token throws here, and the catch below turns it
                    // into an empty Phone, as it does for a token that fails to parse.
                    val sessionState = Objects.requireNonNull(sessionStore.authState!!)
                    return Phone.Factory.from(JWT(requireNotNull(sessionState.idToken)))
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Unable to open provide instance of Phone from Firebase or JWT")
            Phone.Factory.empty()
        }
    }
}
