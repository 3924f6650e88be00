/*
 * Applies one connection level to the home screen's views when run. Connected stops the pulse and
 * switches text, button, shield and description to the connected look, then shows the info views
 * and, for free users, the timer views. Disconnected and auth failure both go through
 * showDisconnected, and auth failure then writes its reason in red. Other levels leave the views
 * unchanged.
 */
package callbacks

import android.graphics.Color
import app.allowedapps.MainFragment
import base.UiFlags
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.ConnectionStatus
import core.VpnStatus
import extensions.show
import utils.PremiumManager

/**
 * Shows a VPN state on the home screen: connected, disconnected (with the reason), or the
 * connecting look the screen already shows. Level and text are those of the state it was made for.
 */
class StateRunnable(private val state: String?, private val fragment: MainFragment) : Runnable {
    private val level = VpnStatus.lastLevel
    private val resId = VpnStatus.lastResId

    override fun run() {
        // Posted runs can arrive after the fragment is detached; its views are then left alone.
        if (!fragment.isAdded) return
        val binding = fragment.binding
        when (level) {
            ConnectionStatus.LEVEL_CONNECTED -> {
                fragment.pulseAnimator.end()
                binding.tvLog.setTextColor(fragment.color(R.color.accent))
                binding.tvLog.setText(R.string.connected)
                binding.connect?.setText(R.string.disconnect)
                binding.ivStatusBackground.background = fragment.drawable(R.drawable.ic_shield_on)
                binding.ivStatusBackground.contentDescription = fragment.getString(R.string.connected)
                binding.info?.show()
                // The info card reopens on connect unless the user closed it through
                // InfoClickListener.
                if (!UiFlags.infoCollapsed) binding.infoLayout.infoCard.show()
                // Only free users have a session timer, so premium users never see these views.
                if (!PremiumManager.getInstance().isPremium) {
                    binding.timeLeft.show()
                    binding.timeLeftProgress.show()
                    binding.moreTime.show()
                }
            }
            ConnectionStatus.LEVEL_DISCONNECTED, ConnectionStatus.LEVEL_AUTH_FAILED -> {
                fragment.showDisconnected()
                // Applied after showDisconnected so the red reason replaces the disconnected text
                // instead of being overwritten.
                if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                    binding.tvLog.setTextColor(Color.RED)
                    binding.tvLog.setText(resId)
                }
            }
            else -> Unit
        }
    }
}
