package com.app.revenda.utils

import kotlin.math.min

object StringUtils {
    /**
     * Cuts text into chunks of length; the last one may be shorter: "abcde" with 2 gives "ab",
     * "cd", "e". Empty text gives an empty list. length must be positive so that index advances.
     */
    fun split(text : String, length : Int): List<String>{
        val strings = ArrayList<String>()
        var index = 0
        while (index < text.length) {
            strings.add(text.substring(index, min(index + length, text.length)))
            index += length
        }
        return strings
    }
}
