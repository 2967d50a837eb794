/*
 * Extension functions return Lazy delegates that resolve a color or ColorStateList resource on
 * first read and then cache it, so a `by` property in a Fragment or activity reads resources only
 * when used; the null theme leaves theme attributes unresolved.
 */
package com.app.revenda.utils

import android.content.res.ColorStateList
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AppCompatActivity

fun Fragment.colorFrom(id:Int) : Lazy<Int> =
        lazy {
            ResourcesCompat.getColor(resources,id,null)
        }

fun Fragment.colorStateListFrom(id:Int) : Lazy<ColorStateList?> =
        lazy {
            ResourcesCompat.getColorStateList(resources,id,null)
        }

fun AppCompatActivity.colorFrom(id:Int) : Lazy<Int> =
        lazy {
            ResourcesCompat.getColor(resources,id,null)
        }

fun AppCompatActivity.colorStateListFrom(id:Int) : Lazy<ColorStateList?> =
        lazy {
            ResourcesCompat.getColorStateList(resources,id,null)
        }
