/*
 * Handles incoming push messages: a message is kept only when it carries a notification payload
 * with both title and body, and anything else is ignored. A kept message is stored as a database
 * row on a background coroutine. The row id returned by the insert then keys the posted
 * notification, its delete action and its details action, so later taps and broadcasts can find
 * that row. After posting, a local broadcast tells listening screens that the stored list changed.
 * Token refreshes are only logged.
 */
package com.brilelin.ovpn.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brilelin.ovpn.activities.MainActivity
import com.brilelin.ovpn.data.db.AppDB
import com.brilelin.ovpn.data.models.Notification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.EncryptedStrings
import utils.AppLog
import utils.NotificationUtils

class Messaging : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val message: RemoteMessage.Notification? = remoteMessage.notification
        if (message != null) {
            val title: String? = message.title
            val body: String? = message.body
            if (title != null && body != null) {
                // The work runs on a new coroutine on the Default dispatcher rather than on the
                // calling thread, because the insert below has to finish before its id can be
                // used.
                CoroutineScope(Dispatchers.Default).launch {
                    // Store the notification
                    val repo = AppDB
                        .getInstance(this@Messaging)
                        .notificationDao()
                    val notification: Notification = Notification()
                    notification.title = title
                    notification.body = body
                    notification.receiveTime = System.currentTimeMillis()
                    // The returned row id is used as the delete extra, the details extra, both
                    // per-row request codes and the notification id; for example, row 42 is posted
                    // as notification 42.
                    val id: Long = repo.insert(notification)
                    val localCtx: Context = this@Messaging

                    // On Android 8 and later the notification is shown only if a channel with the
                    // id "push_notif" exists.
                    val builder = NotificationCompat.Builder(localCtx, "push_notif")
                    val notificationManager = NotificationManagerCompat.from(localCtx)
                    // Clears any notification posted under id 6 before the new one is shown.
                    notificationManager.cancel(6)

                    // "Delete" action removes the stored notification
                    val deleteLabel = localCtx.getString(R.string.delete)
                    val deleteIntent = Intent(localCtx, NotificationActionBroadcast::class.java)
                    // The receiver reads this extra to know which stored row to act on.
                    deleteIntent.putExtra("notif_id", id)
                    deleteIntent.action = "delete_notification_action"
                    // The request code is the row id narrowed to Int, so rows with different ids
                    // in Int range get separate PendingIntents and do not overwrite each other's
                    // extras.
                    val deletePendingIntent = PendingIntent.getBroadcast(
                        localCtx, id.toInt(), deleteIntent, NotificationUtils.pendingIntentFlags
                    )
                    val deleteAction = NotificationCompat.Action.Builder(
                        0, deleteLabel, deletePendingIntent
                    ).build()

                    // Fired when the notification is swiped away
                    val dismissIntent = Intent(localCtx, NotificationActionBroadcast::class.java)
                    dismissIntent.action = "dismiss_notification_action"
                    // Fixed request code 5 and no extras mean every dismiss intent matches the
                    // same PendingIntent, unlike the delete intent, which is keyed per row.
                    val dismissPendingIntent = PendingIntent.getBroadcast(
                        localCtx, 5, dismissIntent, NotificationUtils.pendingIntentFlags
                    )

                    // "Details" action opens the app
                    val detailsLabel = localCtx.getString(R.string.details)
                    val detailsIntent = Intent(localCtx, MainActivity::class.java)
                    detailsIntent.action = EncryptedStrings.decode(-1744688828477L)
                    detailsIntent.putExtra(EncryptedStrings.decode(-1852063010877L), id)
                    // NEW_TASK is needed to start an activity from a service context, and
                    // CLEAR_TASK replaces any existing task of the app.
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val detailsPendingIntent = PendingIntent.getActivity(
                        localCtx, id.toInt(), detailsIntent, NotificationUtils.pendingIntentFlags
                    )
                    val detailsAction = NotificationCompat.Action.Builder(
                        0, detailsLabel, detailsPendingIntent
                    ).build()

                    // setWhen(0L) gives a fixed timestamp instead of the receive time, and
                    // setOnlyAlertOnce keeps a re-post under the same id from alerting again.
                    builder.setPriority(NotificationCompat.PRIORITY_MAX)
                        .setWhen(0L)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_baseline_notifications_24)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setLargeIcon(
                            BitmapFactory.decodeResource(localCtx.resources, R.drawable.ic_drawer)
                        )
                        .addAction(deleteAction)
                        .addAction(detailsAction)
                        .setContentIntent(
                            PendingIntent.getActivity(
                                localCtx,
                                0,
                                Intent(localCtx, MainActivity::class.java),
                                NotificationUtils.pendingIntentFlags
                            )
                        )
                        .setDeleteIntent(dismissPendingIntent)
                    val builtNotification = builder.build()
                    // Notifying with an id already on screen replaces that notification instead of
                    // adding a new one.
                    notificationManager.notify(id.toInt(), builtNotification)

                    AppLog.d("Notification received. id=$id")

                    // Send event to view
                    val event: Intent = Intent(
                        EncryptedStrings.decode(-4356028944445L)
                    )
                    // Sent once the message is stored, so a listener reloads with the new row.
                    LocalBroadcastManager
                        .getInstance(localCtx)
                        .sendBroadcast(event)
                }
            }
        }
    }

    /**
     * The new token is only logged and is not stored or sent anywhere.
     */
    override fun onNewToken(token: String) {
        AppLog.d("Token changed")
    }
}
