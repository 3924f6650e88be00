package core

/** What the VPN service asks of its screen. */
interface VpnCallbacks {
    interface PasswordPrompt {
        fun promptCredentials(server: VpnProfile, listener: CredentialsCallback)
    }

    interface CredentialsCallback {
        fun onCredentials(username: String, password: String)
    }

    /** The service's status notification changed. */
    interface NotificationInfo {
        fun onStatusUpdate()
    }
}
