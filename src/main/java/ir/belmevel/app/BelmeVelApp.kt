/*
 * Turns on WebView cookie acceptance and writes the cookie store to disk at startup, then creates
 * the notification channel.
 */
package ir.belmevel.app

import android.app.Application
import android.webkit.CookieManager

class BelmeVelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().flush()
        NotificationHelper.ensureChannel(this)
    }
}
