package com.valronia

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

/**
 * Pulses the alpha of the root ViewGroup and all of its children between a low value and full opacity.
 */
class ShimmerHelper(private val root: ViewGroup) {

    private var anim: ValueAnimator? = null

    fun start() {
        root.visibility = ViewGroup.VISIBLE
        // A pulse from an earlier start is cancelled before the new one replaces it.
        anim?.cancel()
        // REVERSE with INFINITE runs 0.35 to 1 and back, so one full pulse takes 1800 ms.
        anim = ValueAnimator.ofFloat(0.35f, 1f).apply {
            duration = 900
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            interpolator = LinearInterpolator()
            addUpdateListener {
                val a = it.animatedValue as Float
                setAlphaRecursive(root, a)
            }
            start()
        }
    }

    fun stop() {
        // Cancelling leaves every view's alpha at its last animated value.
        anim?.cancel()
        anim = null
        // Hide the shimmer layer
        root.visibility = ViewGroup.GONE
    }

    /**
     * View alpha compounds down the tree, so a grandchild at 0.35 shows at about 0.04.
     */
    private fun setAlphaRecursive(v: View, a: Float) {
        v.alpha = a
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) setAlphaRecursive(v.getChildAt(i), a)
        }
    }
}
