package base

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R

/**
 * A screen that MainActivity shows: its title, its name (also its fragment tag) and its view
 * binding. The home screen is written against Fragment's short names (k0() for
 * requireContext() and so on), so those stand here over the real Fragment API.
 */
abstract class BaseFragment : Fragment() {

    private var viewBinding: ViewBinding? = null

    open val binding: ViewBinding
        get() = viewBinding!!

    /** Where Fragment's "super was called" flag stood; the home screen sets it in X() and W(). */
    var X = false

    val hostActivity: FragmentActivity?
        get() = activity

    val baseActivity: BaseActivity?
        get() = activity as BaseActivity?

    val homeModel: HomeModel
        get() = ViewModelProvider(requireActivity())[HomeModel::class.java]

    val A: Bundle?
        get() = arguments

    val e0_3: LayoutInflater?
        get() = if (view != null) layoutInflater else null

    abstract fun createViewBinding(): ViewBinding

    open fun getAppNameRes(): Int = R.string.app_name

    open fun getTitleRes(): Int = getAppNameRes()

    open fun screenName(): String = javaClass.simpleName

    open fun b0(view: View, savedInstanceState: Bundle?) {}

    open fun X() {}

    open fun W() {}

    open fun Y(outState: Bundle) {}

    fun requireBinding(): ViewBinding = binding

    fun e0(savedInstanceState: Bundle?): LayoutInflater = onGetLayoutInflater(savedInstanceState)

    fun k0() = requireContext()

    fun i0(): FragmentActivity = requireActivity()

    fun G(): LifecycleOwner = viewLifecycleOwner

    fun I() = isAdded

    fun C(): Resources = resources

    fun D(resId: Int): String = getString(resId)

    fun E(resId: Int, vararg formatArgs: Any?): String = getString(resId, *formatArgs)

    fun <I, O> h0(contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>): ActivityResultLauncher<I> =
        registerForActivityResult(contract, callback)

    fun color(colorRes: Int): Int = ContextCompat.getColor(requireContext(), colorRes)

    fun drawable(drawableRes: Int): Drawable? = ContextCompat.getDrawable(requireContext(), drawableRes)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewBinding = createViewBinding()
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b0(view, savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        X()
    }

    override fun onStop() {
        super.onStop()
        W()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Y(outState)
    }

    override fun toString(): String = screenName()
}
