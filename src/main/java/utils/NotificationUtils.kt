/*
 * If a matching PendingIntent already exists, it keeps it but takes the new extras, and the intent
 * is made immutable.
 */
package utils

import android.app.PendingIntent

object NotificationUtils {
    const val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
