/*
 * Builds the intro screen's view binding by hand from fragment_intro, then wires its four
 * clickable views once the view exists. inflateBinding looks up the child views one by one. It
 * either returns a complete binding or throws, naming the first required view it could not find.
 * onViewCreated reads those views through binding. Their clicks show the app label, finish the
 * task's activities, pass false to homeModel.setFirst, or open Vars.TERMS.
 */
package app.allowedapps

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.net.toUri
import androidx.viewbinding.ViewBindings
import base.BaseBindingFragment
import com.google.android.material.snackbar.Snackbar
import com.spartan.com.telo.vpn.online.proxy.master.proxy.master.R
import databinding.IntroFragmentBinding

class IntroFragment : BaseBindingFragment<IntroFragmentBinding>() {
    private val tag = "IntroFragment"

    companion object {
        const val initialIndex = 0
    }

    override val logTag: String
        get() = tag
    override fun getTitleRes(): Int
        = R.string.app_name

    // Inflates the layout and binds its views; a missing required view fails with its resource name
    override fun inflateBinding(): IntroFragmentBinding {
        // Inflating with no parent and attachToRoot false returns the layout's root itself. That
        // root is later cast to ConstraintLayout, so the layout root must be one or the cast
        // throws ClassCastException.
        val view = requireActivity().layoutInflater.inflate(R.layout.fragment_intro, null, false)
        // id always holds the view being looked up next, so a null result makes the exception
        // below name exactly that view. For example, if agree_label and app_info exist but close
        // does not, id is R.id.close and the message names close.
        var id = R.id.agree_label
        val agreeLabel = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.agree_label)
        if (agreeLabel != null) {
            id = R.id.app_info
            val appInfo = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.app_info)
            if (appInfo != null) {
                id = R.id.close
                val close = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.close)
                if (close != null) {
                    id = R.id.continueToApp
                    val continueToApp = ViewBindings.findChildViewById<AppCompatButton>(view, R.id.continueToApp)
                    if (continueToApp != null) {
                        // guideline_middle is optional: id is not set for it, and a null result
                        // goes into the binding as is rather than failing.
                        val guidelineMiddle = ViewBindings.findChildViewById<Guideline>(view, R.id.guideline_middle)
                        id = R.id.logo
                        val logo = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.logo)
                        if (logo != null) {
                            id = R.id.privacyInnerLayout
                            val privacyInnerLayout =
                                ViewBindings.findChildViewById<LinearLayout>(view, R.id.privacyInnerLayout)
                            if (privacyInnerLayout != null) {
                                id = R.id.privacyLayout
                                val privacyLayout = ViewBindings.findChildViewById<CardView>(view, R.id.privacyLayout)
                                if (privacyLayout != null) {
                                    id = R.id.termsInnerLayout
                                    val termsInnerLayout =
                                        ViewBindings.findChildViewById<LinearLayout>(view, R.id.termsInnerLayout)
                                    if (termsInnerLayout != null) {
                                        id = R.id.termsLayout
                                        val termsLayout = ViewBindings.findChildViewById<CardView>(view, R.id.termsLayout)
                                        if (termsLayout != null) {
                                            // textView is optional in the same way as
                                            // guideline_middle, so only the other nine lookups,
                                            // plus the root cast, can end in an exception.
                                            val textView = ViewBindings.findChildViewById<TextView>(view, R.id.textView)
                                            return IntroFragmentBinding(
                                                view as ConstraintLayout, agreeLabel, appInfo, close, continueToApp,
                                                guidelineMiddle, logo, privacyInnerLayout, privacyLayout,
                                                termsInnerLayout, termsLayout, textView
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a required lookup returned null. getResourceName turns the int id into
        // its package:type/entry name for the message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Each listener calls requireActivity at click time, which throws IllegalStateException if
        // the fragment is no longer attached by then.
        with (binding) {
            appInfo.setOnClickListener {
                // The snackbar is anchored on the fragment's root view and shows the application
                // label loaded through the package manager.
                Snackbar.make(
                    view,
                    requireActivity().applicationInfo.loadLabel(requireActivity().packageManager),
                    Snackbar.LENGTH_SHORT
                ).show()
            }
            close.setOnClickListener {
                // finishAffinity finishes this activity and every activity below it in the current
                // task that shares its affinity.
                requireActivity().finishAffinity()
            }
            continueToApp.setOnClickListener {
                // This listener changes no view itself; it only passes false to
                // homeModel.setFirst.
                homeModel.setFirst(false)
            }
            agreeLabel.setOnClickListener {
                // Vars.TERMS is parsed to a Uri with toUri and handed, with the clicked view as
                // receiver, to openInCustomTabs.
                it.openInCustomTabs(Vars.TERMS.toUri())
            }
        }
    }
}
