/*
 * Tests the bridge's and helper's notification and cookie work under Robolectric, using shadow
 * NotificationManager and AlarmManager to see what was posted and scheduled. Pending schedules are
 * read straight from the "schedules" JSON string in the belmevel_notif preferences. That JSON is
 * keyed by notification id, so a test can check that a schedule stays until it fires or is
 * cancelled. idle() drains the main looper, which a notification sent from a fired alarm needs
 * before it appears. Most tests launch MainActivity and reach the bridge as the page would.
 */
package ir.belmevel.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 7 to 10 and 12. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values, so each use wraps the current system service in a fresh
     * shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /**
     * Null when no notification with that id is posted, which lets tests tell a shown notification
     * from a pending one.
     */
    private fun text(id: Int) = notifications.getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /**
     * Falls back to an empty object when nothing is stored, so has() and length() work before any
     * schedule exists.
     */
    private fun kept() = JSONObject(
        app.getSharedPreferences("belmevel_notif", Context.MODE_PRIVATE).getString("schedules", "{}")!!
    )

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun appStartAcceptsCookiesAndCreatesHighChannel() {
        assertTrue(app is BelmeVelApp)
        assertTrue(CookieManager.getInstance().acceptCookie())
        val channel = app.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(NotificationHelper.CHANNEL_ID)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
    }

    @Test
    fun notifyNowPostsTitleBodyAndUrlOnHighChannel() {
        val url = "https://portal.example/orders/7"
        // notify returns true for accepted input, and the JSON id becomes the notification id read
        // back below.
        assertTrue(launchMain().get().bridge.notify("""{"id":7,"title":"سفارش","body":"ارسال شد","url":"$url"}"""))

        val n = notifications.getNotification(7)
        assertEquals(NotificationHelper.CHANNEL_ID, n.channelId)
        assertEquals("سفارش", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("ارسال شد", text(7))
        assertEquals(R.drawable.ic_stat_belmevel, n.smallIcon.resId)
        // The tap intent carries the URL as its data, which MainActivity loads when launched or
        // given a new intent.
        assertEquals(url, shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test
    fun notifyLaterSetsAlarmAndShowsWhenItFires() {
        // One minute ahead, so the schedule stays pending and is not shown at once.
        val at = System.currentTimeMillis() + 60_000
        assertTrue(launchMain().get().bridge.notify("""{"id":8,"title":"t","body":"later","when":$at}"""))

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtMs)
        // The alarm's PendingIntent targets the publisher's fire action, which is what later shows
        // the notification.
        assertEquals(NotificationPublisher.ACTION_FIRE, shadowOf(alarm.operation).savedIntent.action)
        assertTrue(kept().has("8"))
        assertNull(notifications.getNotification(8))

        alarms.fireAlarm(alarm)
        idle()
        assertEquals("later", text(8))
        // Firing deletes the kept entry, so a fired schedule is not set again at boot.
        assertFalse(kept().has("8"))

        // Without ids, a schedule made after a restart keeps the earlier one.
        launchMain().get().bridge.notify("{\"when\":$at}")
        launchMain().get().bridge.notify("{\"when\":$at}")
        assertEquals(2, kept().length())
    }

    @Test
    fun cancelRemovesNotificationAlarmAndSchedule() {
        val bridge = launchMain().get().bridge
        bridge.notify("""{"id":9,"body":"now"}""")
        // The same id 9 is used for a shown and a pending notification, so a single cancel must
        // clear both.
        bridge.notify("""{"id":9,"body":"later","when":${System.currentTimeMillis() + 60_000}}""")

        bridge.cancelNotification(9)
        assertNull(notifications.getNotification(9))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(kept().has("9"))
    }

    @Test
    fun bootSetsKeptSchedulesAgainAndShowsThoseDue() {
        for (action in listOf(Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            // Exactly one receiver per action shows that the manifest also registers for
            // direct-boot starts and app updates.
            assertEquals(1, app.packageManager.queryBroadcastReceivers(Intent(action).setPackage(app.packageName), 0).size)
        }
        val now = System.currentTimeMillis()
        // Written through the helper without an activity; the schedules are stored in the kept
        // JSON as well as set as alarms.
        NotificationHelper.scheduleExact(app, 21, "t", "soon", now + 1_000)
        NotificationHelper.scheduleExact(app, 22, "t", "later", now + 3_600_000)
        // The reboot: alarms are gone, time has moved past the first schedule.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // Sleeping 1.1 s puts the 1 s schedule in the past, so at boot it must be shown at once
        // and not set as a new alarm.
        Thread.sleep(1_100)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        idle()
        assertEquals("soon", text(21))
        assertFalse(kept().has("21"))
        // single() fails unless only the schedule an hour ahead got its alarm set again.
        assertEquals(now + 3_600_000, alarms.scheduledAlarms.single().triggerAtMs)
        assertTrue(kept().has("22"))
    }

    @Test
    fun cookieSetForUrlIsReadBack() {
        val bridge = launchMain().get().bridge
        assertTrue(bridge.setCookie("https://portal.example/", "sid=abc"))
        bridge.flushCookies()
        assertEquals("sid=abc", bridge.getCookie("https://portal.example/"))

        val other = "https://other.example/"
        // setCookie refuses this other host, and getCookie returns an empty string for it even
        // though CookieManager holds a cookie there.
        assertFalse(bridge.setCookie(other, "sid=x"))
        CookieManager.getInstance().setCookie(other, "sid=x")
        assertEquals("", bridge.getCookie(other))
    }

    @Test
    fun notifyFillsMissingFieldsAndReadsEachTimeKey() {
        val bridge = launchMain().get().bridge
        val future = System.currentTimeMillis() + 60_000
        // A missing body falls back to the message field, and a missing title falls back to the
        // app name.
        assertTrue(bridge.notify("""{"id":31,"message":"from message"}"""))
        assertEquals("from message", text(31))
        assertEquals(app.getString(R.string.app_name),
            notifications.getNotification(31).extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        assertTrue(bridge.notify("""{"id":33,"body":"b","whenMs":$future}"""))
        assertTrue(bridge.notify("""{"id":34,"body":"b","at":${future + 1}}"""))
        // Sorted because alarm order is not under test; whenMs and at both work as the time key.
        assertEquals(listOf(future, future + 1), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
    }

    @Test
    fun bridgeRejectsBlankOrBrokenInput() {
        val bridge = launchMain().get().bridge
        assertFalse(bridge.notify(null))
        assertFalse(bridge.notify("  "))
        assertFalse(bridge.notify("{not json"))
        // None of the three rejected inputs posted a notification.
        assertEquals(0, notifications.size())

        // A blank URL gives an empty string, not null, and a blank URL or a null value makes
        // setCookie return false.
        assertEquals("", bridge.getCookie(" "))
        assertFalse(bridge.setCookie("", "sid=abc"))
        assertFalse(bridge.setCookie("https://portal.example/", null))
    }
}
