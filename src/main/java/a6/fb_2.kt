package a6

import android.view.View
import androidx.viewbinding.ViewBindings

/** ViewBindings under the home screen's name. */
object fb_2 {
    fun d(rootView: View, id: Int): View? = ViewBindings.findChildViewById(rootView, id)
}
