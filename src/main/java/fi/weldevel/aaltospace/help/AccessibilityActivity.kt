/*
 * Shows the accessibility statement page, built on the configured base host, in the inherited web
 * view after adding that host to its permitted list.
 */
package fi.weldevel.aaltospace.help

import android.os.Bundle
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.WebViewActivity
import im.delight.android.webview.AdvancedWebView

class AccessibilityActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val baseHost = getString(R.string.base_host)
        val url = "$baseHost/aalto_accessibility_statement.html"

        // Done before loadPage so the page's own host is already permitted when it loads.
        findViewById<AdvancedWebView>(R.id.webview).addPermittedHostname(baseHost)

        loadPage(url)
    }
}
