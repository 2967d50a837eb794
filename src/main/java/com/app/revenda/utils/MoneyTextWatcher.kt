/*
 * Reformats an EditText as Brazilian real currency on each keystroke, treating all typed digits as
 * cents. Only onTextChanged does work, and current holds the text it last wrote so that the echoed
 * change is ignored.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.EditText

import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale

class MoneyTextWatcher(editText: EditText) : TextWatcher {

    private val editTextWeakReference : WeakReference<EditText> = WeakReference<EditText>(editText)

    override fun afterTextChanged(editable: Editable) {
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int,
                                   after: Int) {
    }

    private var current = ""

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int)
    {
        try {
            if (s.isNotEmpty() && s.toString() != current) {
                val editText = editTextWeakReference.get()
                // The watcher is detached while the text is rewritten so that setText does not
                // re-enter this method.
                editText?.removeTextChangedListener(this)
                val cleanString = s.toString().replace(Regex("\\s"), "").replace(Regex("[R$,.]"), "")
                val parsed = cleanString.toDouble()
                // Example: "R$ 12,34" with a typed 5 becomes "R$ 12,345", which is cleaned to
                // "12345" and divided to 123.45, then shown as 123,45 after R$.
                val formatted = NumberFormat.getCurrencyInstance(Locale("pt", "BR")).format(parsed / 100)
                current = formatted.replace("\u00A0", "").replace("R$","R$ ")
                editText?.setText(current)
                // The caret goes to the end, so new digits are always added on the right.
                editText?.setSelection(current.length)
                editText?.addTextChangedListener(this)
            }

        }
        catch (ex:Exception){
            // Detached above before the parse that threw, so it is attached again here.
            editTextWeakReference.get()?.addTextChangedListener(this)
            Log.d("MoneyTextWatcher",ex.message!!)
        }
    }
}
