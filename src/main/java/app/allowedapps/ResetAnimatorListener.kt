package app.allowedapps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import common.ResetInterpolator
import strings.EncryptedStrings

class ResetAnimatorListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        EncryptedStrings.decode(-44101656301629L)
        // Removed before the restart, or the zero-length run would end and restart forever.
        animation.removeListener(this)
        animation.setDuration(0L)
        animation.setInterpolator(ResetInterpolator())
        animation.start()
    }
}
