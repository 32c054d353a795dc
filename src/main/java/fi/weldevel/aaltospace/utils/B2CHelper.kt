/*
 * Builds the sign-out address for a B2C tenant and a Custom Tabs intent that opens it.
 * getLogoutUri fills the tenant into the b2c_logout_url string resource, then appends the policy
 * as "p" and the app's redirect URI as post_logout_redirect_uri. Its result can be passed to
 * buildLogoutCustomTabIntent.
 */
package fi.weldevel.aaltospace.utils

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import fi.weldevel.aaltospace.R
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationService
import net.openid.appauth.browser.BrowserSelector

class B2CHelper {
    companion object {
        fun getLogoutUri(context: Context, policy: String): Uri {
            return Uri.parse(
                context.getString(
                    R.string.b2c_logout_url,
                    context.getString(R.string.b2c_tenant)
                )
            )
                .buildUpon()
                .appendQueryParameter("p", policy)
                .appendQueryParameter(
                    "post_logout_redirect_uri",
                    context.getString(R.string.b2c_redirect_uri)
                )
                .build()
        }

        fun buildLogoutCustomTabIntent(
            context: Context,
            authorizationService: AuthorizationService,
            logoutUri: Uri
        ): CustomTabsIntent {
            val intent = authorizationService.createCustomTabsIntentBuilder(logoutUri).build()
            // Pins the intent to the browser chosen by AppAuth's default matcher; if select
            // returns null, no package is set and Android picks the handler.
            BrowserSelector.select(context, AppAuthConfiguration.DEFAULT.browserMatcher)
                ?.let {
                    intent.intent.`package` = it.packageName
                }
            return intent
        }
    }
}
