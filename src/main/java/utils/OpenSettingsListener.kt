/*
 * Handles a dialog button by opening the system VPN settings screen; the dialog and which button
 * was pressed are ignored.
 */
package utils

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings

/** Opens the system's VPN settings. */
class OpenSettingsListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
    }
}
