package fi.weldevel.aaltospace.login

import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import fi.weldevel.aaltospace.R
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * An OpenID Connect identity provider whose settings are string resources. They are read by
 * retrieveConfig, which then fetches the provider's discovery document; the getters are valid
 * from then on.
 */
class IdentityProvider(
    @StringRes private val discoveryUriRes: Int,
    @StringRes private val clientIdRes: Int,
    @StringRes private val redirectUriRes: Int,
    @StringRes private val scopeRes: Int,
    @StringRes private val policyRes: Int
) {
    private lateinit var discoveryUri: Uri
    private lateinit var clientIdValue: String
    private lateinit var redirectUriValue: Uri
    private lateinit var scopeValue: String

    var policy: String? = null
        private set

    fun retrieveConfig(context: Context, callback: AuthorizationServiceConfiguration.RetrieveConfigurationCallback) {
        discoveryUri = Uri.parse(context.getString(discoveryUriRes))
        clientIdValue = context.getString(clientIdRes)
        redirectUriValue = Uri.parse(context.getString(redirectUriRes))
        scopeValue = context.getString(scopeRes)
        policy = context.getString(policyRes)
        AuthorizationServiceConfiguration.fetchFromUrl(discoveryUri, callback)
    }

    fun getClientId(): String = clientIdValue

    fun getRedirectUri(): Uri = redirectUriValue

    fun getScope(): String = scopeValue

    companion object {
        /**
         * The campus (Azure AD B2C) sign-in.
         */
        val campusIdp = IdentityProvider(
            R.string.b2c_discovery_uri,
            R.string.b2c_client_id,
            R.string.b2c_redirect_uri,
            R.string.b2c_scope,
            R.string.b2c_policy
        )
    }
}
