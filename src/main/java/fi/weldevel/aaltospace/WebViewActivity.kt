package fi.weldevel.aaltospace

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import im.delight.android.webview.AdvancedWebView
import io.github.inflationx.viewpump.ViewPumpContextWrapper

/**
 * A screen that shows one web page; subclasses pick the page with loadPage.
 */
open class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    protected fun loadPage(url: String) {
        findViewById<AdvancedWebView>(R.id.webview).loadUrl(url)
    }
}
