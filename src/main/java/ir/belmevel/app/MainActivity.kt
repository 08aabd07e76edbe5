/*
 * Shows the web portal in a full-screen WebView. onCreate turns on JavaScript and DOM storage,
 * adds a build token to the user agent, registers the bridge object under BRIDGE_NAME, then loads
 * the launching intent's data URL or the build's start URL. The WebViewClient controls the
 * overlays: a main-frame error sets loadFailed and shows the offline view. Every finished page
 * hides the splash and stops the refresh spinner, hides offline unless loadFailed is set, and has
 * the bridge inject its ready flag. Later intents that carry data load into the same WebView, and
 * the bridge calls back here to ask for notification permission.
 */
package ir.belmevel.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import ir.belmevel.app.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Public so that tests can fetch the bridge by the same name; the page reaches the
         * registered object as a JavaScript global under this name.
         */
        const val BRIDGE_NAME = "BelmeVelAndroid"
        private const val REQ_NOTIFICATIONS = 1001
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var bridge: BelmeVelBridge
    /**
     * Set by a main-frame error and cleared only by the retry button, so a page that finishes
     * after a failure leaves the offline view showing until retry.
     */
    private var loadFailed = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val web = binding.webView
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Appends instead of replacing, so the default agent stays first and the token comes last
        // after one space, which the tests check with endsWith.
        web.settings.userAgentString = "${web.settings.userAgentString} ${BuildConfig.APP_UA_TOKEN}"
        // Registered before the first loadUrl, because an interface added to a WebView only
        // appears in pages loaded after it is added.
        bridge = BelmeVelBridge(this, web)
        web.addJavascriptInterface(bridge, BRIDGE_NAME)
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                binding.splash.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
                if (!loadFailed) binding.offline.visibility = View.GONE
                bridge.injectReadyFlag()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of images, scripts and other subresources are ignored; only the page's
                // own load switches the offline view on.
                if (!request.isForMainFrame) return
                loadFailed = true
                binding.offline.visibility = View.VISIBLE
            }
        }
        binding.swipeRefresh.setOnRefreshListener { web.reload() }
        binding.retryButton.setOnClickListener {
            loadFailed = false
            web.reload()
        }
        // A deep link or notification tap brings its URL as the intent's data; a launcher start
        // has no data and falls back to START_URL.
        web.loadUrl(intent?.dataString ?: BuildConfig.START_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for later reads; a new intent with no data leaves the
        // current page as it is.
        setIntent(intent)
        intent.dataString?.let { binding.webView.loadUrl(it) }
    }

    fun requestNotificationPermissionFromBridge() {
        // Below API 33 notifications need no runtime permission, so nothing is asked; the next
        // check returns early when permission is already granted, so no request is repeated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQ_NOTIFICATIONS,
        )
    }
}
