package i0

import android.graphics.drawable.Drawable
import androidx.core.graphics.drawable.DrawableCompat

/** DrawableCompat under the home screen's name. */
object a_2 {
    fun h(drawable: Drawable): Drawable = DrawableCompat.wrap(drawable)
}
