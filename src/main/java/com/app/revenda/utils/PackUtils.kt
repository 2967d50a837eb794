/*
 * Converts objects to and from MessagePack bytes through a Jackson ObjectMapper built fresh on
 * each call.
 */
package com.app.revenda.utils

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException

import org.msgpack.jackson.dataformat.MessagePackFactory

object PackUtils {

    fun <T> decode(packed: ByteArray, clazz: Class<T>): T? {
        try {
            // Fields in the bytes that clazz lacks are skipped. Any failure, including bad bytes,
            // yields null instead of throwing.
            var objectMapper = ObjectMapper(MessagePackFactory()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false)
            return objectMapper.readValue(packed, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
    fun <T> encode(object2Encode: T): ByteArray {
        try {
            return ObjectMapper(MessagePackFactory()).configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false).writeValueAsBytes(object2Encode)
        } catch (e: IOException) {
            e.printStackTrace()
            // An empty array signals an IO failure; other exceptions still propagate.
            return byteArrayOf()
        }
    }
}
