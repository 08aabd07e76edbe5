/*
 * Shows notifications right away, or sets alarms that later make NotificationPublisher show them,
 * and keeps a JSON record of pending alarms so they can be restored. Each notification id also
 * serves as the PendingIntent request code, which ties the shown notification, its alarm and its
 * stored entry to one key. scheduleExact arms the alarm and stores the entry; cancel, a fired
 * alarm, or a due entry in rescheduleAll removes it. All state lives in the PREFS shared
 * preferences, under KEY_SCHEDULES, as an object that maps id strings to title, body, url and
 * target time.
 */
package ir.belmevel.app

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.json.JSONObject

object NotificationHelper {

    const val CHANNEL_ID = "belmevel_high"
    const val CHANNEL_NAME = "تجی‌هاب"

    const val PREFS = "belmevel_notif"
    private const val KEY_SCHEDULES = "schedules"

    const val EXTRA_NOTIF_ID  = "notif_id"
    const val EXTRA_TITLE     = "title"
    const val EXTRA_BODY      = "body"
    const val EXTRA_URL       = "url"
    const val EXTRA_WHEN_MS   = "when_ms"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android O. The early return on an existing channel keeps the
        // repeated calls from every show and schedule path cheap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = "اعلان‌های مهم تجی‌هاب"
            enableVibration(true)
            enableLights(true)
            setShowBadge(true)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
            setBypassDnd(false)
        }
        mgr.createNotificationChannel(ch)
    }

    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun showNow(
        context: Context,
        id: Int,
        title: String,
        body: String,
        url: String? = null,
    ) {
        ensureChannel(context)
        // Tapping opens MainActivity. With a url, the intent carries it as ACTION_VIEW data so the
        // activity can load it, and CLEAR_TOP with SINGLE_TOP reuses an instance that is already
        // running.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            if (!url.isNullOrBlank()) {
                data = Uri.parse(url)
                action = Intent.ACTION_VIEW
            }
            putExtra(EXTRA_NOTIF_ID, id)
        }
        // The request code is the id, so each notification gets its own PendingIntent, and a
        // repeated id replaces the extras of the earlier one.
        val pi = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val built = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_belmevel)
            .setContentTitle(title.ifBlank { context.getString(R.string.app_name) })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setOnlyAlertOnce(false)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pi)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .setColor(0xFF3B82F6.toInt())
            .build()
        NotificationManagerCompat.from(context).notify(id, built)
    }

    fun scheduleExact(
        context: Context,
        id: Int,
        title: String,
        body: String,
        whenEpochMs: Long,
        url: String? = null,
    ): Boolean {
        ensureChannel(context)
        // Non-positive or near times are shown at once. For a target 100 ms away, 100 falls within
        // the 250 ms margin, so nothing is scheduled or stored.
        if (whenEpochMs <= 0L || whenEpochMs <= System.currentTimeMillis() + 250L) {
            showNow(context, id, title, body, url)
            return true
        }
        val intent = Intent(context, NotificationPublisher::class.java).apply {
            action = NotificationPublisher.ACTION_FIRE
            putExtra(EXTRA_NOTIF_ID, id)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_URL, url ?: "")
            putExtra(EXTRA_WHEN_MS, whenEpochMs)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val am = context.getSystemService(AlarmManager::class.java)
        try {
            // From Android S, when exact alarms are not permitted, the alarm is set as inexact and
            // may fire late instead of failing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !am.canScheduleExactAlarms()
            ) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenEpochMs, pi)
                persistSchedule(context, id, title, body, whenEpochMs, url)
                return true
            }
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, whenEpochMs, pi)
            persistSchedule(context, id, title, body, whenEpochMs, url)
            return true
        } catch (_: SecurityException) {
            // The fallback turns the wall-clock target into an elapsed-time alarm. A target 60,000
            // ms ahead becomes elapsedRealtime() plus 60,000, and a target that has already passed
            // gives a delay of 0.
            val delay = (whenEpochMs - System.currentTimeMillis()).coerceAtLeast(0L)
            am.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                pi
            )
            persistSchedule(context, id, title, body, whenEpochMs, url)
            return true
        }
    }

    fun cancel(context: Context, id: Int) {
        NotificationManagerCompat.from(context).cancel(id)
        val am = context.getSystemService(AlarmManager::class.java)
        // Intent extras take no part in PendingIntent matching. An intent with the same component
        // and action, together with the id as request code, therefore finds the alarm that
        // scheduleExact set. The shown notification and the stored entry are removed as well.
        val intent = Intent(context, NotificationPublisher::class.java).apply {
            action = NotificationPublisher.ACTION_FIRE
        }
        val pi = PendingIntent.getBroadcast(
            context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        am.cancel(pi)
        clearPersistedSchedule(context, id)
    }

    fun clearPersistedSchedule(context: Context, id: Int) {
        removeSchedule(context, id)
    }

    /**
     * Restores stored entries, normally after boot or update. Due entries, including a stored time
     * of 0, are shown and dropped. Later ones are re-armed by scheduleExact, which stores them
     * again under the same key. Entries that are not objects, or whose key is not an integer, are
     * skipped.
     */
    fun rescheduleAll(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = p.getString(KEY_SCHEDULES, "{}") ?: "{}"
        val obj = JSONObject(raw)
        val now = System.currentTimeMillis()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val item = obj.optJSONObject(k) ?: continue
            val whenMs = item.optLong("whenMs", 0L)
            val nid = k.toIntOrNull() ?: continue
            val nidReal = item.optInt("id", nid)
            val title = item.optString("title")
            val body = item.optString("body")
            val url = item.optString("url").ifBlank { null }
            if (whenMs <= now) {
                showNow(context, nidReal, title, body, url)
                removeSchedule(context, nidReal)
            } else {
                scheduleExact(context, nidReal, title, body, whenMs, url)
            }
        }
    }

    /**
     * Reads, changes and writes back the whole map, so a second schedule with the same id
     * overwrites the first entry. A null url is saved as an empty string, which readers turn back
     * into null.
     */
    private fun persistSchedule(
        context: Context,
        id: Int,
        title: String,
        body: String,
        whenEpochMs: Long,
        url: String?,
    ) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = p.getString(KEY_SCHEDULES, "{}") ?: "{}"
        val obj = JSONObject(raw)
        obj.put(id.toString(), JSONObject().apply {
            put("id", id)
            put("title", title)
            put("body", body)
            put("whenMs", whenEpochMs)
            put("url", url.orEmpty())
        })
        p.edit().putString(KEY_SCHEDULES, obj.toString()).apply()
    }

    /**
     * Removing an id that is not stored leaves the map unchanged but still writes it back.
     */
    private fun removeSchedule(context: Context, id: Int) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = p.getString(KEY_SCHEDULES, "{}") ?: "{}"
        val obj = JSONObject(raw)
        obj.remove(id.toString())
        p.edit().putString(KEY_SCHEDULES, obj.toString()).apply()
    }
}
