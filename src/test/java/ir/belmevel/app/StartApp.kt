/*
 * Acts as a runnable entry point. It resolves the launcher activity class by name from the
 * manifest instead of naming MainActivity, builds it through its full lifecycle, and prints the
 * loaded URL, the user agent and which views are shown.
 */
package ir.belmevel.app

import android.app.Activity
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (`mvn -q test -Dtest=StartApp`): Robolectric, as Android, creates the manifest's
 * application, then launches its launcher activity; this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val web = activity.findViewById<android.webkit.WebView>(R.id.webView)
        // isShown also requires every ancestor to be visible, so a view inside a hidden parent
        // reports as hidden.
        fun shown(id: Int) = if (activity.findViewById<View>(id).isShown) "visible" else "hidden"
        println("application: ${app.javaClass.name}, activity: ${activity.javaClass.name}")
        println("url loaded: ${shadowOf(web).lastLoadedUrl}")
        println("user agent: ${web.settings.userAgentString}")
        println("splash ${shown(R.id.splash)}, offline ${shown(R.id.offline)}, web view ${shown(R.id.webView)}")
    }
}
