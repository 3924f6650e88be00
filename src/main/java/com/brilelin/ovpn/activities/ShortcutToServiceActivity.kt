/*
 * Binds to VPNService and, once the binder arrives, starts a VPN to the server id from the
 * launching intent. If a live connection already uses that server, it only shows a toast;
 * otherwise it drops any live connection, sends a "start_vpn" request, and finishes either way.
 */
package com.brilelin.ovpn.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import com.brilelin.ovpn.services.VPNService
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import core.VpnStatus

class ShortcutToServiceActivity: Activity() {

    private var boundService: VPNService? = null
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            boundService = (binder as VPNService.LocalBinder).service
            // A missing extra yields -1, which is passed on unchanged to the service.
            val serverID = intent.getIntExtra("selected_server_id", -1)
            if (boundService != null && VpnStatus.isConnected()) {
                // Requiring a current server stops the -1 fallback from matching a -1 request.
                val alreadyStarted = boundService?.currentServer != null && (serverID == (boundService?.currentServer?.id ?: -1))
                if (alreadyStarted) {
                    Toast.makeText(this@ShortcutToServiceActivity, R.string.already_connected, Toast.LENGTH_SHORT).show()
                    finish()
                    return
                }
                // A connection to a different server is dropped before the new start request.
                boundService?.disconnect()
            }

            Toast.makeText(this@ShortcutToServiceActivity, R.string.connecting, Toast.LENGTH_SHORT).show()
            val mainIntent = Intent(this@ShortcutToServiceActivity, VPNService::class.java)
            mainIntent.action = "start_vpn"
            mainIntent.putExtra("selected_server_id", serverID)
            startService(mainIntent)
            finish()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            boundService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This local intent shadows the activity's launching intent, which the callback reads for
        // the server id.
        val intent = Intent(this, VPNService::class.java)
        intent.action = "start_service"
        bindService(intent, serviceConnection, BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Releases the binding made in onCreate; the callback's finish() leads here.
        unbindService(serviceConnection)
    }

}
