/*
 * Runs an OpenID Connect sign-in or password-reset flow in a Custom Tab through AppAuth and
 * returns the outcome to the launching activity as a result. onCreate reads the Action put there
 * by create and launches an authorization request whose completion PendingIntent reopens this same
 * activity. The redirect arrives in onNewIntent, which restores the serialized AuthState from the
 * intent extras. A response with a code goes through a token exchange, while one without a code
 * uses its id token directly. An id token ends in RESULT_OK, and every other path ends in
 * RESULT_CANCELED.
 */
package fi.weldevel.aaltospace.login

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar

import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.SpaceApplication
import fi.weldevel.aaltospace.utils.ErrorLogger
import fi.weldevel.aaltospace.utils.SessionStore

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import javax.inject.Inject

import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.AuthorizationServiceDiscovery
import net.openid.appauth.ClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

import org.json.JSONException

import timber.log.Timber

class B2CLoginActivity : AppCompatActivity() {

    /**
     * Created in onCreate and disposed in onDestroy; it both launches the browser request and
     * performs the code exchange.
     */
    private lateinit var authService: AuthorizationService
    private lateinit var identityProvider: IdentityProvider
    /**
     * Set just before each authorization request is launched and cleared in onNewIntent when a
     * redirect arrives.
     */
    private var loginFlowLaunched = false
    private var resumedOnce = false
    @Inject
    lateinit var sessionStore: SessionStore
    /**
     * Rebuilt from the redirect intent, then updated with the authorization and token responses,
     * and saved to the session store on success.
     */
    private var state: AuthState? = null

    enum class Action {
        LOGIN,
        RESET_PASSWORD,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so sessionStore is already set when later
        // callbacks use it.
        injectDeps()
        super.onCreate(savedInstanceState)
        authService = AuthorizationService(this)

        // The cast throws if the extra is missing or is not an Action, so the activity has to be
        // started with the intent built by create.
        val action = intent.getSerializableExtra(State) as Action
        // Both actions use this provider, and its policy is returned in the success result even
        // for the reset flow.
        identityProvider = IdentityProvider.campusIdp

        setContentView(R.layout.activity_b2clogin)

        when (action) {
            Action.LOGIN -> {
                startLogin()
            }
            Action.RESET_PASSWORD -> {
                // Try starting the flow through reset password location.
                startResetPasswordFlow()
            }
        }
    }

    private fun injectDeps() {
        SpaceApplication.getAppComponent(applicationContext).inject(this)
    }

    override fun onStart() {
        super.onStart()
        // The spinner is shown every time the activity starts; nothing in this class hides it,
        // because the activity finishes instead.
        findViewById<ContentLoadingProgressBar>(R.id.loading)
                .setVisibility(View.VISIBLE)
    }

    override fun onResume() {
        super.onResume()

        // onNewIntent runs before onResume and clears the flag when the redirect arrives. If the
        // flag is still set, the user came back without a redirect, and that is reported as a
        // cancel. The first onResume after onCreate is skipped, as the flow may already be
        // launched from onCreate.
        if (loginFlowLaunched && resumedOnce) {
            onAuthFail()
        }
        resumedOnce = true
    }

    override fun onDestroy() {
        super.onDestroy()
        authService.dispose()
    }

    override fun attachBaseContext(newBase: Context?) {
        if (newBase != null) {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent != null) {
            // Only a non-null intent counts as a redirect. Clearing the flag first stops the next
            // onResume from cancelling the flow while the response is being handled.
            loginFlowLaunched = false
            handleAuthState(intent)
        }
    }

    private fun startResetPasswordFlow() {
        // The reset flow uses fixed authorize and token endpoints instead of fetched
        // configuration, so the config built from them carries no discovery document.
        val resetTokenUri = Uri.parse("https://b2c-tenant.example/b2c-tenant.example/oauth2/v2.0/authorize?p=B2C_1_PasswordReset-Extranet-Users")
        val tokenTokenUri = Uri.parse("https://b2c-tenant.example/b2c-tenant.example/oauth2/v2.0/token?p=B2C_1_PasswordReset-Extranet-Users")
        val redirectUri = Uri.parse(getString(R.string.b2c_redirect_uri))
        val config = AuthorizationServiceConfiguration(resetTokenUri, tokenTokenUri)
        val authState = AuthState()

        // The builder starts with CODE, but setResponseType replaces it with id_token, so this
        // redirect carries an id token rather than a code; setPrompt asks for the login screen to
        // be shown.
        val authRequest = AuthorizationRequest.Builder(
                config,
                getString(R.string.b2c_client_id),
                ResponseTypeValues.CODE,
                redirectUri
        ).setScope("openid")
                .setResponseType("id_token")
                .setPrompt("login")
                .build()

        // Set before launching, so a return to this activity without the redirect is treated as a
        // cancel in onResume.
        loginFlowLaunched = true
        val postAuthIntent = createPostAuthorizationIntent(
                authRequest,
                config.discoveryDoc,
                authState
        )

        authService.performAuthorizationRequest(authRequest, postAuthIntent,
                authService.createCustomTabsIntentBuilder()
                        .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .build())
    }

    private fun handleAuthState(intent: Intent) {
        // A redirect without the serialized AuthState extra is ignored and leaves the activity
        // open.
        state = getAuthStateFromIntent(intent)
        if (state == null) {
            return
        }

        val response = AuthorizationResponse.fromIntent(intent)
        val ex = AuthorizationException.fromIntent(intent)
        // The authorization response and any error are merged into the restored state before the
        // next step is chosen.
        state?.update(response, ex)

        // An authorization response with a code leads to the code exchange; one without (the
        // reset-password flow asks for an id token) ends with its id token. An error or missing
        // response ends as a cancel.
        response?.let {
            if (it.authorizationCode != null) {
                performTokenRequest(it.createTokenExchangeRequest())
            } else {
                handleResponse(it.idToken)
            }
        } ?: run {
            onAuthFail()
        }
    }

    private fun performTokenRequest(request: TokenRequest) {
        try {
            // Reading clientAuthentication can throw UnsupportedAuthenticationMethod. The try
            // expression yields the value, which run then receives as this.
            val clientAuthentication: ClientAuthentication? = state?.clientAuthentication
            clientAuthentication
        } catch (ex: ClientAuthentication.UnsupportedAuthenticationMethod) {
            ErrorLogger.log("B2CLoginActivity", "Token request cannot be made, client authentication for the token "
                    + "endpoint could not be constructed", ex)
            onAuthFail()
            return
        }.run {
            // A null state yields no client authentication, and that ends as a cancel.
            if (this == null) {
                onAuthFail()
                return
            }
            // The exchange completes asynchronously, and its callback hands the token response or
            // error to receivedTokenResponse.
            authService.performTokenRequest(
                    request,
                    this
            ) { response, ex -> receivedTokenResponse(response, ex) }
        }
    }

    private fun receivedTokenResponse(tokenResponse: TokenResponse?, authException: AuthorizationException?) {
        // A failed exchange leaves tokenResponse null, so handleResponse ends the flow as a
        // cancel.
        state?.update(tokenResponse, authException)
        handleResponse(tokenResponse?.idToken)
    }

    private fun handleResponse(idToken: String?) {
        idToken?.let {
            onAuthSuccess(it)
        } ?: run {
            onAuthFail()
        }
    }

    private fun onAuthSuccess(token: String) {
        try {
            // A JSONException while storing the state is only logged; the success result is still
            // returned.
            sessionStore.authState = state
            Timber.d("Managed to deserialize and save the token")
        } catch (e: JSONException) {
            Timber.d("onActivityResult: Failed to save the token ")
            e.printStackTrace()
        }
        // The OBLENEX flag is copied from the launching intent and defaults to false.
        val isOblenex: Boolean = if (this.intent.hasExtra(LoginActivity.Action.OBLENEX.key)) {
            this.intent.getBooleanExtra(LoginActivity.Action.OBLENEX.key, false)
        } else false
        // The result carries the id token under GRAPH_TOKEN, the provider policy under POLICY, and
        // the OBLENEX flag under its action key.
        val intent = Intent()
        intent.putExtra("GRAPH_TOKEN", token)
        intent.putExtra("POLICY", identityProvider.policy)
        intent.putExtra(LoginActivity.Action.OBLENEX.key, isOblenex)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
    /**
     * Every failure path ends here, so the caller sees RESULT_CANCELED with no data explaining
     * why.
     */
    private fun onAuthFail() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun startLogin() {
        // The configuration is fetched asynchronously. A null config ends as a cancel without the
        // error being inspected; otherwise a fresh AuthState goes with the request.
        identityProvider.retrieveConfig(this) { serviceConfig: AuthorizationServiceConfiguration?, ex: AuthorizationException? ->
            if (serviceConfig == null) {
                onAuthFail()
                return@retrieveConfig
            }
            makeAuthRequest(serviceConfig, AuthState())
        }
    }

    private fun makeAuthRequest(serviceConfig: AuthorizationServiceConfiguration, authState: AuthState) {

        // Client id, redirect URI and scope come from the provider here, whereas the reset flow
        // reads its client id and redirect URI from string resources.
        val clientId = identityProvider.getClientId()
        val redirectUri = identityProvider.getRedirectUri()

        val authRequestBuilder = AuthorizationRequest.Builder(
                serviceConfig,
                clientId,
                ResponseTypeValues.CODE,
                redirectUri
        )
        val authRequest = authRequestBuilder
                .setScope(identityProvider.getScope())
                .build()

        loginFlowLaunched = true
        val postAuthIntent = createPostAuthorizationIntent(
                authRequest,
                serviceConfig.discoveryDoc,
                authState
        )

        authService.performAuthorizationRequest(authRequest, postAuthIntent,
                authService.createCustomTabsIntentBuilder()
                        .setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                        .build())
    }

    private fun createPostAuthorizationIntent(
            request: AuthorizationRequest,
            discoveryDoc: AuthorizationServiceDiscovery?,
            authState: AuthState
    ): PendingIntent {
        // The PendingIntent reopens this activity. CLEAR_TOP together with SINGLE_TOP delivers it
        // to the running instance through onNewIntent instead of starting a new one.
        val intent = Intent(this, B2CLoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The AuthState travels as JSON because the redirect comes back as a new intent, and
        // handleAuthState deserializes it from this extra.
        intent.putExtra(EXTRA_AUTH_STATE, authState.jsonSerializeString())
        if (discoveryDoc != null) {
            intent.putExtra(EXTRA_AUTH_SERVICE_DISCOVERY, discoveryDoc.docJson.toString())
        }
        // The request's hashCode serves as the request code; FLAG_UPDATE_CURRENT replaces the
        // extras of a matching pending intent.
        return PendingIntent.getActivity(this, request.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @Throws(IllegalArgumentException::class)
    private fun getAuthStateFromIntent(intent: Intent): AuthState? {
        // Returns null when the extra is absent, while malformed JSON is rethrown as
        // IllegalArgumentException.
        if (!intent.hasExtra(EXTRA_AUTH_STATE)) {
            return null
        }
        try {
            return AuthState.jsonDeserialize(intent.getStringExtra(EXTRA_AUTH_STATE)!!)
        } catch (e: JSONException) {
            throw IllegalArgumentException("The AuthState instance is missing in the intent.")
        }
    }

    companion object {
        /**
         * Builds the launch intent, storing the Action under the State key that onCreate reads
         * back.
         */
        private const val State = "State"
        fun create(
                ctx: Context,
                action: Action
        ): Intent {
            val intent = Intent(ctx, B2CLoginActivity::class.java)
            intent.putExtra(State, action)
            return intent
        }
    }
}

/**
 * File-private key names of the redirect intent's extras.
 */
private const val EXTRA_AUTH_STATE = "authState"
private const val EXTRA_AUTH_SERVICE_DISCOVERY = "authServiceDiscovery"
