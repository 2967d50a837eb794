/*
 * Wraps a TextView's text into lines once its width is known. A one-shot global layout listener
 * measures how many characters fit on one line. wrapString then rebuilds the text, placing
 * newlines at the last '-' or break character inside each window of that size.
 */
package com.app.revenda.utils

import android.util.Log
import android.view.ViewTreeObserver
import android.widget.TextView

class TextViewUtils {
    companion object {
        fun breakLineOnTextViewCreated(textView: TextView, breakLineCharacter: Char = '.') {
            textView.apply {
                val vto = viewTreeObserver
                vto.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        try {
                            // Text that already contains a newline is left as is, and the listener
                            // then stays registered for later layout passes.
                            if(!text.contains("\n")) {
                                measuredWidth
                                // The listener is removed before the text changes, so the layout
                                // caused by setting the new text does not wrap again.
                                viewTreeObserver.removeOnGlobalLayoutListener(this)
                                var maxCharacters = 1
                                // Grows the prefix one character at a time until its drawn width
                                // reaches the view width or the whole text is covered.
                                while(paint.measureText(this@apply.text, 0, maxCharacters) < measuredWidth && maxCharacters < this@apply.text.toString().length) { maxCharacters++ } //Get maxCaracteres
                                // More than 20 fitting characters are reduced by two, so 30 gives
                                // a window of 28; 20 or fewer are used unchanged.
                                val textoNovo = wrapString(this@apply.text.toString(), (if(maxCharacters > 20) (maxCharacters - 2) else maxCharacters), breakLineCharacter)
                                this@apply.text = textoNovo
                            }
                        } catch(ex: Exception) {
                            Log.d("TextViewUtils", ex.cause?.message ?: "ND")
                        }
                    }
                })
            }
        }

        // Splits the string into lines of at most charWrap characters, breaking at '-' or breakLineCharacter
        fun wrapString(string: String, charWrap: Int, breakLineCharacter: Char): String {
            var wrapped: String
            var off: Int
            with(Pair(0, charWrap)) {
                off = first
                var end = second
                val firstBreakCharacter = '-'
                wrapped = ""
                if(string.length <= end) return string
                do {
                    val substr = string.substring(off, end)
                    // Uses whichever of '-' and the break character occurs later in the window.
                    // That character is dropped because off skips past it.
                    val breakIndex = if(substr.lastIndexOf(firstBreakCharacter) > substr.lastIndexOf(breakLineCharacter)) substr.lastIndexOf(firstBreakCharacter) else substr.lastIndexOf(breakLineCharacter)
                    wrapped += string.substring(off, (off + breakIndex)).trim(' ') + "\n"
                    off += breakIndex + 1
                    end = if(off + charWrap > string.length) string.length else off + charWrap
                }
                while(end < string.length)
                wrapped += string.substring(off)
                    .trim { it <= firstBreakCharacter }
                    .trim { it <= breakLineCharacter }
                    .trim { it <= ' ' }
            }
            return wrapped
        }
    }
}
