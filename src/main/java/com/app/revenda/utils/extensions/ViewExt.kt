/*
 * Shortcuts for findViewById that take their view type from the call site, for views and
 * activities.
 */
package com.app.revenda.utils.extensions

import android.app.Activity
import android.support.v7.app.AppCompatActivity
import android.view.View

fun <T : View> View.find(id: Int): T {
    return findViewById(id)
}

fun <T : View> Activity.find(id: Int): T {
    return findViewById(id)
}


/**
 * Kotlin picks this overload over the Activity one for AppCompatActivity receivers.
 */
fun <T : View> AppCompatActivity.find(id: Int): T {
    return findViewById(id)
}
