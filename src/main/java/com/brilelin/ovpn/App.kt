/*
 * Runs once per process before any activity, service or receiver. It loads the preferences that
 * HomeModel, ApiClient and the VPN service read, records once whether the screen is at least
 * large, and registers the two notification channels.
 */
package com.brilelin.ovpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.res.Configuration
import android.os.Build
import base.ScreenConfig
import com.brilelin.ovpn.services.VPNService
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import utils.AppPrefs

/** Prepares what the app needs before its first screen or push: preferences, screen size, channels. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must come first, because the code that reads AppPrefs depends on it.
        AppPrefs.init(this)
        // Read only here, so later configuration changes do not update it.
        ScreenConfig.isLargeScreen = resources.configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE)
        // Notification channels exist from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists keeps the user's settings for it. Push
            // messages get high importance so they can pop up, and the VPN status gets low
            // importance with no sound.
            getSystemService(NotificationManager::class.java).createNotificationChannels(
                listOf(
                    NotificationChannel("push_notif", getString(R.string.push_channel), NotificationManager.IMPORTANCE_HIGH),
                    NotificationChannel(VPNService.CHANNEL, getString(R.string.vpn_channel), NotificationManager.IMPORTANCE_LOW)
                )
            )
        }
    }
}
