/*
 * Animates a ScrollView to a vertical offset over a set duration, instead of jumping there at
 * once.
 */
package com.app.revenda.utils.extensions

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.ScrollView

fun ScrollView.scrollSmooth(toPosition: Int, duration: Long = 500) {
    with(AnimatorSet()) {
        setDuration(duration)
        // Animates from the current scrollY up to toPosition.
        play(ObjectAnimator.ofInt(this@scrollSmooth, "scrollY", toPosition))
        start()
    }
}
