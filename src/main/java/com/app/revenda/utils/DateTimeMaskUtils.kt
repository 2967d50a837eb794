/*
 * Formats digits typed into an EditText into a day/month/year hour:minute pattern as the user
 * types, and offers a length check for the result. The watcher strips the text to digits, rebuilds
 * it against the mask, then writes it back. That write fires the watcher again, so a flag makes
 * the next call only record the digits and return. Comparing the new digit count with the last
 * recorded one tells typing from deleting.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object DateTimeMaskUtils {
    object DateTimeTextWatcher {
        private const val maskDateTime = "##/##/#### ##:##"

        /**
         * Drops every non-digit character, so "12/05" gives "1205".
         */
        fun unmask(s: String): String {
            return s.replace("[^0-9]*".toRegex(), "")
        }

        fun insert(editText: EditText): TextWatcher {
            return object : TextWatcher {
                /**
                 * Set just before setText so the callback it triggers is skipped; old holds the
                 * digits from the previous pass for the typing-or-deleting test.
                 */
                var isUpdating = false
                var old = ""
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val str = unmask(s.toString())
                    var mascara = ""
                    if (isUpdating) {
                        old = str
                        isUpdating = false
                        return
                    }
                    var i = 0
                    // Example: typing a third digit after "12" gives str "123", longer than old,
                    // so the loop appends 1, 2, the slash and 3, then stops, producing "12/3".
                    for (m in maskDateTime.toCharArray()) {
                        // Separators are added while typing. While deleting or replacing they are
                        // added only before the digits run out, so a trailing separator is dropped
                        // and backspace can pass it.
                        if (m != '#' && str.length > old.length ||
                            m != '#' && str.length <= old.length && str.length != i
                        ) {
                            mascara += m
                            continue
                        }
                        // Indexing past the last digit throws, which ends the loop once the
                        // separator test for that mask character has run.
                        try {
                            mascara += str[i]
                        } catch (e: Exception) {
                            break
                        }
                        i++
                    }
                    isUpdating = true
                    editText.setText(mascara)
                    editText.setSelection(mascara.length)
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            }
        }
    }

    /**
     * Only the length is compared: 16 is the length of the full mask, so any text at least that
     * long passes.
     */
    fun isValidDateTime(dateTime: String): Boolean {
        return dateTime.length >= 16
    }
}
