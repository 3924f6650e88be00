/*
 * Gives each screen a view binding made in onCreateView, plus helpers for colours, drawables and
 * the hosting activity. Subclasses supply the binding, the title resource and logTag. logTag is
 * also returned by screenName() and toString().
 */
package base

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding

/** A screen that MainActivity shows: its title, its name (also its fragment tag) and its view binding. */
abstract class BaseFragment : Fragment() {

    private var viewBinding: ViewBinding? = null

    /**
     * Throws NullPointerException if read before onCreateView has run.
     */
    open val binding: ViewBinding
        get() = viewBinding!!

    /**
     * Null while the fragment is detached.
     */
    val baseActivity: BaseActivity?
        get() = activity as BaseActivity?

    val homeModel: HomeModel
        get() = ViewModelProvider(requireActivity())[HomeModel::class.java]

    abstract val logTag: String

    abstract fun inflateBinding(): ViewBinding

    abstract fun getTitleRes(): Int

    fun screenName(): String = logTag

    /**
     * color and drawable call requireContext, which throws IllegalStateException when the fragment
     * is not attached.
     */
    fun color(colorRes: Int): Int = ContextCompat.getColor(requireContext(), colorRes)

    fun drawable(drawableRes: Int): Drawable? = ContextCompat.getDrawable(requireContext(), drawableRes)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The binding is stored before root is read, since binding throws while viewBinding is
        // null.
        viewBinding = inflateBinding()
        return binding.root
    }

    override fun toString(): String = screenName()
}
