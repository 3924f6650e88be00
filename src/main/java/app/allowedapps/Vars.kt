package app.allowedapps

import android.net.Uri
import android.view.View
import androidx.browser.customtabs.CustomTabsIntent

object Vars {
    const val TERMS = "https://www.example.com/terms"
}

/** Opens the address in a custom tab. */
fun View.openInCustomTabs(uri: Uri) {
    CustomTabsIntent.Builder().build().launchUrl(context, uri)
}
