/*
 * Checks a phone number's length and formats an EditText's text as a phone number while the user
 * types. The watcher returned by insert strips the text to digits, rebuilds it against
 * maskCellPhone, writes it back and moves the cursor to the end. Because setText fires
 * onTextChanged again, the isUpdating flag makes that nested call only record the digits in old.
 * The next edit compares against old to tell typing from deleting.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object CellPhoneUtils {

    fun isValidCellPhone(cellNumber: String): Boolean {
        // Counts every character, so the unmasked "5511987654321" passes but the masked "+55 (11)
        // 98765-4321" (19 characters) does not.
        return cellNumber.length == 13
    }


    object CellPhoneTextWatcher {
        /**
         * Each '#' takes one digit, so at most 13 digits (DDI, DDD, number) are kept and extra input is dropped.
         */
        private var maskCellPhone = "+## (##) #####-####"

        fun unmask(s: String): String {
            // Strips every non-digit, e.g. "+55 (11) 98765-4321" becomes "5511987654321".
            return s.replace("[^0-9]*".toRegex(), "")
        }

        fun insert(editText: EditText): TextWatcher {
            return object : TextWatcher {
                internal var isUpdating: Boolean = false
                internal var old = ""

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    val str = unmask(s.toString())
                    var mascara = ""
                    if (isUpdating) {
                        old = str
                        isUpdating = false
                        return
                    }
                    var i = 0
                    for (m in maskCellPhone.toCharArray()) {
                        // Literals are added while typing, and while deleting or replacing only until
                        // the digits run out, so deleting "1198" gives "(11" rather than "(11) ".
                        if (m != '#' && str.length > old.length || m != '#' && str.length <= old.length && str.length != i) {
                            mascara += m
                            continue
                        }

                        // Indexing past the last digit throws and ends the loop, so typing up to
                        // the digits "1198" gives "+11 (98) ", with the literals up to the next
                        // '#'.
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

                override fun afterTextChanged(s: Editable) {

                }
            }
        }
    }

}
