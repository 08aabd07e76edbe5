/*
 * Checks MainActivity's screen behavior under Robolectric by calling its WebViewClient callbacks
 * directly through the WebView shadow, since no real page loads. Hand-built request and error
 * objects simulate a failed host lookup for a main-frame request or a subresource request. Shadow
 * records such as reloadInvocations, lastLoadedUrl and lastRequestedPermission show what the
 * activity asked of the WebView or the system.
 */
package ir.belmevel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Only isForMainFrame matters to the activity; the other members just satisfy the interface.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(BuildConfig.START_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun mainScreenShowsSplashAndLoadsPortalWithBridge() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Confirms that the manifest makes MainActivity the launcher entry before launching with
        // that same intent.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = launchMain(launch).get()
        val web = activity.webView
        // The splash is still visible after setup because no page has finished yet.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        assertNotNull(activity.findViewById<android.widget.ImageView>(R.id.splashLogo).drawable)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" " + BuildConfig.APP_UA_TOKEN))
        assertEquals(BuildConfig.START_URL, shadowOf(web).lastLoadedUrl)
        assertNotNull(activity.bridge)
    }

    @Test
    fun pageFinishedHidesSplashStopsRefreshAndInjectsReadyFlag() {
        val activity = launchMain().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, BuildConfig.START_URL)

        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertFalse(swipe.isRefreshing)
        // The evaluated script must contain this marker, which shows that the bridge ran its
        // ready-flag injection on page finish.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("belmevel-native-ready"))
    }

    @Test
    fun failedMainFrameShowsOfflineAndRetryLoadsAgain() {
        val activity = launchMain().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val offline = activity.findViewById<View>(R.id.offline)

        client.onReceivedError(web, request(mainFrame = false), error)
        // A subresource error must leave the offline view hidden.
        assertEquals(View.GONE, offline.visibility)

        client.onReceivedError(web, request(mainFrame = true), error)
        // A page finish after a main-frame failure keeps offline shown, because loadFailed is
        // still set.
        client.onPageFinished(web, BuildConfig.START_URL)
        assertTrue(offline.isShown)

        activity.findViewById<View>(R.id.retryButton).performClick()
        // Retry clears loadFailed before reloading, so the next page finish hides the offline
        // view.
        assertEquals(1, shadowOf(web).reloadInvocations)
        client.onPageFinished(web, BuildConfig.START_URL)
        assertEquals(View.GONE, offline.visibility)
    }

    @Test
    fun pullToRefreshReloads() {
        val activity = launchMain().get()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The listener that a finished pull gesture calls (its spinner animation never ends here).
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        // Calling the listener directly has the same effect as a completed pull: one reload.
        listener.onRefresh()

        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun bridgeReportsAndRequestsNotificationPermission() {
        val activity = launchMain().get()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        notifications.setNotificationsEnabled(false)
        // With notifications disabled, the bridge reports no permission.
        assertFalse(activity.bridge.hasNotificationPermission())

        activity.bridge.requestNotificationPermission()
        val asked = shadowOf(activity).lastRequestedPermission
        // The bridge's request reaches the activity as a request for POST_NOTIFICATIONS alone.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        notifications.setNotificationsEnabled(true)
        // Once permission is granted the call returns true and makes no new request, so the last
        // recorded request is the same object.
        assertTrue(activity.bridge.requestNotificationPermission())
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun notificationUrlOpensInMainActivity() {
        val url = "https://portal.example/orders/7"
        val app = RuntimeEnvironment.getApplication()
        NotificationHelper.showNow(app, 7, "t", "b", url)
        val tap = shadowOf(shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(7).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)

        // A cold start from the tap loads the URL taken from the intent data.
        assertEquals(url, shadowOf(launchMain(tap).get().webView).lastLoadedUrl)

        val running = launchMain()
        // An activity that is already running gets the tap through onNewIntent and loads the URL
        // in its existing WebView.
        running.newIntent(Intent(tap))
        assertEquals(url, shadowOf(running.get().webView).lastLoadedUrl)
    }
}
