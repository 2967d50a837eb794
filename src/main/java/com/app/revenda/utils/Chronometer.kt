/*
 * Wraps CountDownTimer so tick and finish handling can be given as lambdas. The setters return the
 * same instance so they can be chained before start. A null callback makes its event do nothing,
 * and setting a new one replaces the old.
 */
package com.app.revenda.utils

import android.os.CountDownTimer

open class Chronometer(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    private var onTick : ((millisUntilFinished: Long) -> Unit)? = null
    private var onFinish : (() -> Unit)? = null

    fun setOnTick(onTick:((millisUntilFinished: Long) -> Unit)? = null) : Chronometer {
        this.onTick = onTick
        return this
    }

    fun  setOnFinish(onFinish:(() -> Unit)? = null) : Chronometer{
       this.onFinish = onFinish
        return this
    }

    override fun onFinish() {
       onFinish?.run {
           this.invoke()
       }
    }

    override fun onTick(millisUntilFinished: Long) {
        onTick?.run {
            this.invoke(millisUntilFinished)
        }
    }


}
