/*
 * Small listener and Runnable classes that the home screen wires to its views, dialogs and posted
 * tasks. Most hold the MainFragment and forward to it, to MainActivity, to the bound VPN service
 * or to the shared UiFlags. RetryRunnable and ReviewFlowListener do nothing once the fragment is
 * detached.
 */
package app.allowedapps

import android.animation.ValueAnimator
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import base.UiFlags
import com.brilelin.ovpn.activities.MainActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import core.VpnCallbacks
import extensions.show
import fragments.ServersFragment
import utils.AppPrefs

// The home screen's listeners.

/** The connect area and the connect button toggle the connection. */
class ConnectLayoutClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.connect()
    }
}

/**
 * One class serves both the connect area and the connect button, so both behave the same.
 */
typealias ConnectButtonClickListener = ConnectLayoutClickListener

/** The location card opens the servers list. */
class LocationClickListener(private val fragment: MainFragment) : View.OnClickListener {
    /**
     * The safe cast makes a tap while detached do nothing.
     */
    override fun onClick(v: View?) {
        (fragment.activity as MainActivity?)?.showFragment(ServersFragment(), true)
    }
}

/** The info button opens and closes the connection info card. */
class InfoClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // StateRunnable reads the same flag, so a card the user closed stays closed when the
        // connection comes up.
        UiFlags.infoCollapsed = !UiFlags.infoCollapsed
        if (UiFlags.infoCollapsed) {
            fragment.hideInfoCard()
        } else {
            fragment.binding.infoLayout.infoCard.show()
        }
    }
}

/** "More time" lengthens the running free session. */
class MoreTimeClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Does nothing while no service is bound, since vpnService is then null.
        fragment.vpnService?.addTime()
    }
}

/**
 * Posted for later; the isAdded check keeps it from touching views of a fragment that has left the
 * screen.
 */
class RetryRunnable(private val fragment: MainFragment, private val retryCount: Int) : Runnable {
    override fun run() {
        if (fragment.isAdded) fragment.showConnecting(retryCount)
    }
}

/** Tints the status circle from one colour to the other as the pulse goes; out holds the mix. */
class PulseUpdateListener(
    private val out: FloatArray,
    private val from: FloatArray,
    private val to: FloatArray,
    private val drawable: Drawable
) : ValueAnimator.AnimatorUpdateListener {
    /**
     * Each HSV component moves linearly with the fraction. From hue 0 to 120, a fraction of 0.5
     * gives 60. Hue is not wrapped, so 350 to 10 passes through 180. out is rewritten on every
     * frame.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedFraction
        for (i in out.indices) {
            out[i] = from[i] + (to[i] - from[i]) * fraction
        }
        drawable.setTint(Color.HSVToColor(out))
    }
}

class ShowPasswordListener(private val passwordInput: EditText) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Ticked shows the password as plain text; unticked masks it again.
        passwordInput.transformationMethod =
            if (isChecked) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
    }
}

/** Hands the typed login on, and keeps it for next time when "save" is ticked. */
class CredentialsOkListener(
    private val usernameInput: EditText,
    private val passwordInput: EditText,
    private val saveCredentials: CheckBox,
    private val listener: VpnCallbacks.CredentialsCallback
) : DialogInterface.OnClickListener {
    /**
     * Saves both values or removes both, so no half of an old login stays stored. apply() writes
     * in the background, and the callback gets the login either way.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val username = usernameInput.text.toString()
        val password = passwordInput.text.toString()
        val editor = AppPrefs.getPrefs().edit()
        if (saveCredentials.isChecked) {
            editor.putString(AppPrefs.KEY_USERNAME, username).putString(AppPrefs.KEY_PASSWORD, password)
        } else {
            editor.remove(AppPrefs.KEY_USERNAME).remove(AppPrefs.KEY_PASSWORD)
        }
        editor.apply()
        listener.onCredentials(username, password)
    }
}

class CancelClickListener private constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }

    companion object {
        @JvmField
        val INSTANCE = CancelClickListener()
    }
}

/**
 * Each run makes and shows a new dialog from the same builder.
 */
class ShowDialogRunnable(private val builder: AlertDialog.Builder) : Runnable {
    override fun run() {
        builder.show()
    }
}

/** Once the review request is answered, the review flow starts; a failed request ends it. */
class ReviewFlowListener(private val fragment: MainFragment) : OnCompleteListener<ReviewInfo> {
    /**
     * Nothing happens once the fragment has no activity. A failed request ends quietly, and a
     * successful one launches the flow with the returned info.
     */
    override fun onComplete(task: Task<ReviewInfo>) {
        val activity = fragment.activity ?: return
        if (task.isSuccessful) fragment.reviewManager.launchReviewFlow(activity, task.result)
    }
}
