/*
 * When the animator ends, removes itself, then replays it instantly with zero duration and a
 * ResetInterpolator, so no restart loop follows.
 */
package app.allowedapps

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import common.ResetInterpolator

class ResetAnimatorListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        animation.removeListener(this)
        animation.setDuration(0L)
        animation.setInterpolator(ResetInterpolator())
        animation.start()
    }
}
