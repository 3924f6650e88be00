package utils

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.brilelin.ovpn.services.VPNService

/** Work for a start with no connection up: a status notification left from a lost session goes. */
object ResumeTasks {
    fun run(context: Context) {
        NotificationManagerCompat.from(context).cancel(VPNService.NOTIFICATION_ID)
    }
}
