/*
 * Receives the alarms set by NotificationHelper.scheduleExact as well as system boot and
 * package-update broadcasts. A fired alarm shows its notification from the intent extras and drops
 * the stored entry. A boot or update recreates the channel and re-arms everything stored, because
 * alarms do not survive a reboot.
 */
package ir.belmevel.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class NotificationPublisher : BroadcastReceiver() {

    companion object {
        const val ACTION_FIRE = "ir.belmevel.app.NOTIFY_FIRE"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        when (intent.action) {
            ACTION_FIRE -> {
                // A missing id extra falls back to 1001.
                val id    = intent.getIntExtra(NotificationHelper.EXTRA_NOTIF_ID, 1001)
                val title = intent.getStringExtra(NotificationHelper.EXTRA_TITLE).orEmpty()
                val body  = intent.getStringExtra(NotificationHelper.EXTRA_BODY).orEmpty()
                val url   = intent.getStringExtra(NotificationHelper.EXTRA_URL).orEmpty()
                NotificationHelper.showNow(context, id, title, body, url.ifBlank { null })
                NotificationHelper.clearPersistedSchedule(context, id)
            }
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                NotificationHelper.ensureChannel(context)
                NotificationHelper.rescheduleAll(context)
            }
        }
    }
}
