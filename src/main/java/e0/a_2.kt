package e0

import android.content.Context
import androidx.core.content.ContextCompat

/** ContextCompat under the home screen's names. */
object a_2 {
    fun b(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

    fun <T> c(context: Context, serviceClass: Class<T>): T? = ContextCompat.getSystemService(context, serviceClass)
}
