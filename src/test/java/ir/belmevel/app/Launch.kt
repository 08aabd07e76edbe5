/*
 * Test helpers that start MainActivity through Robolectric's full lifecycle and reach its WebView
 * and the bridge registered on it.
 */
package ir.belmevel.app

import android.content.Intent
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity as Android would, with the given intent (the launcher's when none). */
fun launchMain(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/**
 * Looked up by id because the activity's binding is private.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** The bridge that MainActivity registered on its WebView, as the page would reach it. */
val MainActivity.bridge: BelmeVelBridge
    get() = shadowOf(webView).getJavascriptInterface(MainActivity.BRIDGE_NAME) as BelmeVelBridge
