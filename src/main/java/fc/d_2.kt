package fc

import android.content.Context
import android.content.res.ColorStateList
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon

/** An icon font drawable under MainActivity's short names. */
class d_2(context: Context, icon: IIcon) : IconicsDrawable(context, icon) {
    /** Whether changes redraw at once; off while several are made. */
    var n: Boolean
        get() = invalidationEnabled
        set(value) {
            invalidationEnabled = value
        }

    fun c(): ColorStateList? = colorList

    fun g(colors: ColorStateList) {
        colorList = colors
    }
}
