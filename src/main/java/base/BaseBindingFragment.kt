package base

import androidx.viewbinding.ViewBinding

/** A screen whose binding has its own type. */
abstract class BaseBindingFragment<B : ViewBinding> : BaseFragment() {

    abstract override fun inflateBinding(): B

    @Suppress("UNCHECKED_CAST")
    override val binding: B
        get() = super.binding as B
}
