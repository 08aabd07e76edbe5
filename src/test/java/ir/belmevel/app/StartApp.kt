package ir.belmevel.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (`mvn -q test -Dtest=StartApp`): Robolectric, as Android, creates the manifest's
 * application, then launches its launcher activity; this prints what the screen shows and saves
 * the window as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        val root = activity.window.decorView
        val web = activity.findViewById<android.webkit.WebView>(R.id.webView)
        fun shown(id: Int) = if (activity.findViewById<View>(id).isShown) "visible" else "hidden"
        println("application: ${app.javaClass.name}, activity: ${activity.javaClass.name}")
        println("url loaded: ${shadowOf(web).lastLoadedUrl}")
        println("user agent: ${web.settings.userAgentString}")
        println("splash ${shown(R.id.splash)}, offline ${shown(R.id.offline)}, web view ${shown(R.id.webView)}")
        val png = File("target/start.png")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${png.absolutePath} (${root.width}x${root.height})")
    }
}
