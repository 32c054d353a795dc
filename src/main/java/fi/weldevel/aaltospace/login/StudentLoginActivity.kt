/*
 * Runs an OAuth authorization-code login through AppAuth, using endpoints, client id, redirect and
 * scope read from string resources. onCreate builds the request and launches it once, and
 * onActivityResult records the outcome in authState. On success, handleResponse exchanges the code
 * for a token, hands authState to sessionStore and returns the middleware token and phone number
 * to the caller. Every failure path finishes with RESULT_CANCELED, mostly with an
 * AUTH_FAILURE_REASON extra.
 */
package fi.weldevel.aaltospace.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.utils.SessionStore
import javax.inject.Inject
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration

class StudentLoginActivity : AppCompatActivity() {

    /**
     * Created in onCreate and disposed in onDestroy; handleResponse needs it alive until the token
     * callback fires.
     */
    lateinit var authService: AuthorizationService
    /**
     * Updated first with the authorization response, then with the token response at the end of
     * the token callback.
     */
    private lateinit var authState: AuthState

    @Inject
    lateinit var sessionStore: SessionStore

    /**
     * Fills sessionStore, so it must run before the token callback reads that field.
     */
    private fun injectDeps() {
        SpaceApplication.getAppComponent(applicationContext).inject(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDeps()
        setContentView(R.layout.activity_b2clogin)

        // Initialize the authorization service by creating the configuration object.
        val serviceConfiguration = AuthorizationServiceConfiguration(
            Uri.parse(getString(R.string.auth_endpoint_aalto)),
            Uri.parse(getString(R.string.token_endpoint_aalto))
        )

        // authState will be updated as authorization proceeds
        authState = AuthState(serviceConfiguration)

        // Build the authorization request
        val authRequest = AuthorizationRequest.Builder(
            serviceConfiguration,
            getString(R.string.client_id_aalto),
            "code",
            Uri.parse(getString(R.string.redirect_uri_aalto))
        )
            .setScope(getString(R.string.scope_string_aalto))
            .build()

        // start the login
        authService = AuthorizationService(this)
        // Only on first creation, so recreating the activity does not start a second authorization
        // while one is pending.
        if (savedInstanceState == null) {
            startActivityForResult(
                authService.getAuthorizationRequestIntent(authRequest),
                RC_AUTH
            )
        }
    }

    override fun onDestroy() {
        authService.dispose()
        super.onDestroy()
    }

    // catches the response from Auth
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_AUTH) {
            // With no data intent nothing is processed and the activity stays open without setting
            // a result.
            if (data == null) {
                return
            }
            val response = AuthorizationResponse.fromIntent(data)
            val authException = AuthorizationException.fromIntent(data)

            authState.update(response, authException)

            // On success the activity stays open until the token callback finishes it; on an
            // authorization error it finishes without setResult, so the caller gets the default
            // RESULT_CANCELED with no extras.
            if (response != null) {
                handleResponse(response)

            }
            else if (authException != null) {
                finish()
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    // gets the token from Auth and returns for main activity to process further
    private fun handleResponse (response: AuthorizationResponse) {
        authService.performTokenRequest(
            response.createTokenExchangeRequest()
        ) { tokenResponse, exception ->
            if (tokenResponse != null) {                // got a token response
                val sessionStore = sessionStore
                sessionStore.setAuthState(authState)           // save the auth state
                // Both values come from the token response's additional parameters, not from
                // standard token fields.
                val middlewareToken = tokenResponse.additionalParameters["middleware_token"]
                val phoneNumber = tokenResponse.additionalParameters["phone_number"]

                // If either value is missing, the caller gets RESULT_CANCELED with
                // AUTH_FAILURE_REASON_EMAIL_MISSING.
                if (middlewareToken != null && phoneNumber != null) {            // both middleware token and phone number are required
                    val returnedIntent = Intent()
                    returnedIntent.putExtra("MW_TOKEN", middlewareToken)
                    returnedIntent.putExtra("USER_PHONE_NUMBER", phoneNumber)
                    setResult(Activity.RESULT_OK, returnedIntent)
                } else {                                                        // no email attribute
                    val returnedIntent = Intent()
                    returnedIntent.putExtra("AUTH_FAILURE_REASON", "AUTH_FAILURE_REASON_EMAIL_MISSING")
                    setResult(Activity.RESULT_CANCELED, returnedIntent)
                }
            } else if (exception != null) {             // auth response exception
                val returnedIntent = Intent()
                // An invalid_scope error gets the same EMAIL_MISSING reason as missing parameters;
                // every other error code maps to AUTH_FAILURE_REASON_OTHER.
                when (exception.error) {
                    "invalid_scope" -> {
                        returnedIntent.putExtra("AUTH_FAILURE_REASON", "AUTH_FAILURE_REASON_EMAIL_MISSING")
                    }

                    else -> {
                        returnedIntent.putExtra("AUTH_FAILURE_REASON", "AUTH_FAILURE_REASON_OTHER")
                    }
                }
                setResult(Activity.RESULT_CANCELED, returnedIntent)
            }
            // Runs whichever branch was taken. If tokenResponse and exception are both null, no
            // result was set and the caller sees RESULT_CANCELED.
            authState.update(tokenResponse, exception)
            finish()
        }
    }
}
