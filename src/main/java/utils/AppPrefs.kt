package utils

import android.content.Context
import android.content.SharedPreferences

/** The app's preferences; the Application opens them at start. */
object AppPrefs {
    const val KEY_ENABLED = "enabled"
    const val KEY_SERVER_ID = "server_id"
    const val KEY_FIRST_CONNECT = "first_connect"
    const val KEY_FIRST_RUN = "first_run"
    const val KEY_USERNAME = "username"
    const val KEY_PASSWORD = "password"
    const val KEY_MAX_RETRIES = "max_retries"
    const val KEY_DISABLED_PACKAGES = "disabled_packages"
    const val KEY_API_URL = "api_url"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE)
    }

    fun getPrefs(): SharedPreferences = prefs

    /** How many times an unreachable server is tried again before the connection gives up. */
    fun getMaxRetries(): Int = prefs.getInt(KEY_MAX_RETRIES, 3)
}
