package a6

import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.utils.sizeDp

/** Sizes an icon font drawable in dp. */
object ij {
    fun n(drawable: IconicsDrawable, dp: Int) {
        drawable.sizeDp = dp
    }
}
