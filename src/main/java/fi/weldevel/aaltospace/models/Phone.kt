/*
 * Holds an optional phone number taken from a Firebase user, the phone_number claim of a JWT, or a
 * stored string; empty holds null.
 */
package fi.weldevel.aaltospace.models

import com.auth0.android.jwt.JWT
import com.google.firebase.auth.FirebaseUser

data class Phone(val phoneNumber: String?) {
    companion object Factory {
        fun from(user: FirebaseUser): Phone = Phone(user.phoneNumber)
        fun from(jwt: JWT): Phone = Phone(jwt.getClaim("phone_number").asString())
        fun empty(): Phone = Phone(null)
        fun from(storedValue: String): Phone = Phone(storedValue)
    }
}
