/*
 * Puts buttons into a disabled loading state and later restores them. The enable methods append
 * each button's label and background, or its parent LinearLayout's background, to two parallel
 * lists. The disable methods read those lists back by position, so buttons must be restored in the
 * same order and number in which they were saved. The list versions clear both lists when done,
 * while the single-button restore consumes only the first entry. Parent-based calls need each
 * button's parent to be a LinearLayout, or the cast throws.
 */
package com.app.revenda.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

class LoaderHelper(val context: Context, val parent: ViewGroup) {

    /**
     * Parallel lists: entry n of each belongs to the nth button saved since the last clear.
     */
    var oldLabel: List<String> = listOf()
    var oldBackground: List<Drawable> = listOf()

    /**
     * A null message keeps the button's current label.
     */
    fun enableOn(btns: List<Button>, message: String? = "Carregando...") {
        btns.forEach { btn ->
            oldLabel += btn.text.toString()
            oldBackground += btn.background
            btn.isEnabled = false
            btn.text = message ?: btn.text.toString()
            btn.setBackgroundColor(Color.GRAY)
        }
    }

    /**
     * Saves the parent's background instead of the button's, so it pairs with disableParentOn,
     * which puts the background back on the parent.
     */
    fun enableParentOn(btns: List<Button>, message: String? = "Carregando...") {
        btns.forEach { btn ->
            oldLabel += btn.text.toString()
            oldBackground += (btn.parent as LinearLayout).background
            btn.isEnabled = false
            (btn.parent as LinearLayout).isEnabled = false

            (btn.parent as LinearLayout).setBackgroundColor(Color.parseColor("#bababa"))

            btn.text = message ?: btn.text.toString()
        }
    }

    /**
     * An index past the saved entries throws; the catch logs it and the finally still clears both
     * lists, so the failing button and any after it stay disabled.
     */
    fun disableParentOn(btns: List<Button>) {
        try {
            btns.forEachIndexed { index, btn ->
                (btn.parent as LinearLayout).isEnabled = true
                (btn.parent as LinearLayout).background = oldBackground[index]
                btn.isEnabled = true
                btn.text = oldLabel[index]
            }
        } catch (ex: Exception) {
            Log.d("LoaderHelper", ex.message!!)
        } finally {
            oldLabel = listOf()
            oldBackground = listOf()
        }
    }

    /**
     * Restores from the lists by position and then clears them; with useParent the parent
     * LinearLayout is re-enabled as well, and the saved background always goes onto the button
     * itself.
     */
    fun disableOn(btns: List<Button>, useParent: Boolean = false) {
        try {
            btns.forEachIndexed { index, btn ->
                if (useParent) {
                    (btn.parent as LinearLayout).isEnabled = true
                    (btn.parent as LinearLayout).setBackgroundColor(Color.GRAY)
                } else {
                    btn.isEnabled = true
                    btn.setBackgroundColor(Color.GRAY)
                }
                btn.isEnabled = true
                btn.background = oldBackground[index]
                btn.text = oldLabel[index]
            }
        } catch (ex: Exception) {
            Log.d("LoaderHelper", ex.message!!)
        } finally {
            oldLabel = listOf()
            oldBackground = listOf()
        }
    }

    /**
     * Unlike the list version, a null message is set as the button's text directly instead of
     * keeping the old label.
     */
    fun enableOn(btn: Button, message: String? = "Carregando...") {
        btn.isEnabled = false
        oldLabel += btn.text.toString()
        oldBackground += btn.background
        btn.text = message
        btn.setBackgroundColor(Color.GRAY)
    }

    /**
     * If nothing is saved, indexing throws and is only logged, leaving the button enabled with its
     * label unchanged.
     */
    fun disableOn(btn: Button) {
        try {
            btn.isEnabled = true
            // Restores the oldest saved entry and removes only it, so later saves stay for the
            // next restore.
            btn.text = oldLabel[0]
            btn.background = oldBackground[0]
            oldLabel -= oldLabel[0]
            oldBackground -= oldBackground[0]
        } catch (ex: Exception) {
            Log.d("LoaderHelper", ex.message!!)
        }
    }
}
