package common

import android.animation.TimeInterpolator

/** Holds an animation at its start: the pulse's reset run ends on its first colour. */
class ResetInterpolator : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = 0f
}
