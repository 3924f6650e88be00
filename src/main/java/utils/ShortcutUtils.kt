/*
 * Replaces the app's dynamic launcher shortcuts with one per server, up to the launcher's limit.
 * Each shortcut opens ShortcutToServiceActivity with that server's id as an extra.
 */
package utils

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.brilelin.ovpn.activities.ShortcutToServiceActivity
import com.brilelin.ovpn.data.models.Server
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R

/** Publishes the servers as launcher shortcuts, each connecting to its server. */
object ShortcutUtils {
    fun publishServers(context: Context, servers: List<Server>) {
        // take keeps the list order: with a limit of 4 and 6 servers, only the first 4 get
        // shortcuts. In the label, blank parts are dropped, so "Germany" with city "" gives
        // "Germany", and both present give "Germany, Berlin".
        val shortcuts = servers.take(ShortcutManagerCompat.getMaxShortcutCountPerActivity(context)).map { server ->
            val label = listOf(server.getLocationName(context), server.city).filter { it.isNotBlank() }.joinToString(", ")
            // The id comes from the server id, so the same server keeps the same shortcut id on
            // each publish.
            ShortcutInfoCompat.Builder(context, "server_" + server.id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithResource(context, R.drawable.ic_auto))
                .setIntent(
                    Intent(context, ShortcutToServiceActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("selected_server_id", server.id)
                )
                .build()
        }
        // This replaces every earlier dynamic shortcut: a server no longer in the list loses its
        // shortcut, and an empty list clears them all.
        ShortcutManagerCompat.setDynamicShortcuts(context, shortcuts)
    }
}
