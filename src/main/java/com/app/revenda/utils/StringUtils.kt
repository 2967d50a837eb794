/*
 * Holds a fixed-length string splitter and an extension that turns hex text into a byte array.
 */
package com.app.revenda.utils

import kotlin.math.min

object StringUtils {
    /**
     * Example: split("abcdefg", 3) gives ["abc", "def", "g"], with the last chunk shorter. An
     * empty text gives an empty list.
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

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

// Decodes pairs of uppercase hex digits into bytes
fun String.hexStringToByteArray() : ByteArray {

    val result = ByteArray(length / 2)

    for (i in 0 until length step 2) {
        val firstIndex = HEX_CHARS.indexOf(this[i])
        val secondIndex = HEX_CHARS.indexOf(this[i + 1])

        // Example: "A5" gives 10 shl 4 = 160, and 160 or 5 = 165, stored as byte -91 at index i/2.
        val octet = firstIndex.shl(4).or(secondIndex)
        result[i.shr(1)] = octet.toByte()
    }

    return result
}
