package fi.weldevel.aaltospace.help

import android.os.Bundle
import fi.weldevel.aaltospace.R
import fi.weldevel.aaltospace.WebViewActivity

/**
 * The app's info page, served from the base host.
 */
class InfoActivity : WebViewActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadPage("${getString(R.string.base_host)}/aalto_info.html")
    }
}
