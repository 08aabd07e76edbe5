/*
 * Exposes notification and cookie functions to page JavaScript in the given WebView, and announces
 * them by injecting global flags. Notification calls parse a JSON payload and pass it to
 * NotificationHelper, which shows it now or schedules it. Ids that the page leaves out come from a
 * counter kept in the helper's shared preferences, so they keep rising across restarts. Cookie
 * reads and writes are limited to URLs on the origin of BuildConfig.START_URL.
 */
package ir.belmevel.app

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class BelmeVelBridge(
    private val activity: AppCompatActivity,
    private val webView: WebView,
) {

    private val prefs = activity.getSharedPreferences(NotificationHelper.PREFS, Context.MODE_PRIVATE)
    /**
     * Next id to hand out when a payload has none; it starts at 2000 when nothing is stored.
     */
    private val autoId = AtomicInteger(prefs.getInt("auto_id", 2000))
    private val portalOrigin = Uri.parse(BuildConfig.START_URL).let { "${it.scheme}://${it.authority}" }

    /**
     * Accepts only the exact origin or the origin followed by '/', so a host that merely begins
     * with the same text, such as the portal host followed by another label, is rejected.
     */
    private fun isPortal(url: String) = url == portalOrigin || url.startsWith("$portalOrigin/")

    @JavascriptInterface
    fun hasNotificationPermission(): Boolean =
        NotificationHelper.areNotificationsEnabled(activity)

    @JavascriptInterface
    fun requestNotificationPermission(): Boolean {
        // JavaScript interface calls arrive off the UI thread, so the request is posted there. The
        // value returned is the state at call time, not the user's answer.
        activity.runOnUiThread {
            (activity as? MainActivity)?.requestNotificationPermissionFromBridge()
        }
        return NotificationHelper.areNotificationsEnabled(activity)
    }

    @JavascriptInterface
    fun notify(payloadJson: String?): Boolean {
        if (payloadJson.isNullOrBlank()) return false
        return try {
            val obj = JSONObject(payloadJson)
            // Example: a stored counter of 2000 gives this notification id 2000 and writes 2001
            // back.
            val id = if (obj.has("id")) obj.getInt("id") else autoId.getAndIncrement().also {
                prefs.edit().putInt("auto_id", it + 1).apply()
            }
            val title = obj.optString("title", activity.getString(R.string.app_name))
            val body = obj.optString("body", obj.optString("message", ""))
            val url = obj.optString("url", "").ifBlank { null }
            // The first key present among when, whenMs and at wins. If none is present the time is
            // 0, which scheduleExact treats as show now.
            val whenMs = when {
                obj.has("when") -> obj.optLong("when", 0L)
                obj.has("whenMs") -> obj.optLong("whenMs", 0L)
                obj.has("at") -> obj.optLong("at", 0L)
                else -> 0L
            }
            NotificationHelper.scheduleExact(activity, id, title, body, whenMs, url)
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun cancelNotification(id: Int) {
        NotificationHelper.cancel(activity, id)
    }

    @JavascriptInterface
    fun flushCookies() {
        activity.runOnUiThread {
            CookieManager.getInstance().flush()
        }
    }

    @JavascriptInterface
    fun getCookie(url: String?): String {
        if (url.isNullOrBlank() || !isPortal(url)) return ""
        return CookieManager.getInstance().getCookie(url).orEmpty()
    }

    @JavascriptInterface
    fun setCookie(url: String?, cookie: String?): Boolean {
        if (url.isNullOrBlank() || cookie.isNullOrBlank() || !isPortal(url)) return false
        return try {
            CookieManager.getInstance().setCookie(url, cookie)
            CookieManager.getInstance().flush()
            true
        } catch (_: Exception) {
            false
        }
    }

    fun injectReadyFlag() {
        webView.evaluateJavascript(
            """
            (function(){
              try {
                window.__BELMEVEL_ANDROID__ = true;
                window.__BELMEVEL_NATIVE_NOTIFY__ = true;
                window.__BELMEVEL_NATIVE_COOKIES__ = true;
                document.documentElement.dataset.tejiAndroid = '1';
                document.documentElement.dataset.tejiNativeNotify = '1';
                window.dispatchEvent(new CustomEvent('belmevel-native-ready'));
              } catch(e) {}
            })();
            """.trimIndent(),
            null,
        )
    }
}
