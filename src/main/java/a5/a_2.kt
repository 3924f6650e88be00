package a5

import android.view.View
import extensions.hide

/** Takes a native ad's view off the screen before its ad is destroyed. */
object a_2 {
    fun o(view: View) {
        view.hide()
    }
}
