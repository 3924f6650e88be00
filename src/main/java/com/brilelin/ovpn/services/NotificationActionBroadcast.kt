/*
 * Handles the buttons of a push notification. Delete cancels the shown notification at once, then
 * removes the row on an IO coroutine and sends a local broadcast. goAsync keeps the receiver alive
 * until that work ends. Dismiss only logs.
 */
package com.brilelin.ovpn.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brilelin.ovpn.data.db.AppDB
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.EncryptedStrings
import utils.AppLog

/** The actions of a push notification: Delete removes the stored message and its notification. */
class NotificationActionBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "delete_notification_action" -> {
                // The stored row id. -1 comes when the extra is missing.
                val id = intent.getLongExtra("notif_id", -1L)
                // The notification is cancelled by the row id cut to Int, so it must have been
                // posted under that same number.
                NotificationManagerCompat.from(context).cancel(id.toInt())
                // goAsync keeps the broadcast alive past onReceive. finish() must run at the end
                // of the coroutine, or the system waits until it times out.
                val result = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    AppDB.getInstance(context).notificationDao().delete(id)
                    // the count on the toolbar follows
                    LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(EncryptedStrings.decode(-4356028944445L)))
                    result.finish()
                }
            }
            "dismiss_notification_action" -> AppLog.d("Notification dismissed")
        }
    }
}
