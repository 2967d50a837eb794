/*
 * Converts between objects, JSON strings and maps with Jackson. Every call builds a fresh
 * ObjectMapper with failure on unknown properties turned off, so extra fields are skipped. Each
 * function reports a failure by printing the stack trace and returning null, except toJSON, which
 * returns an empty string.
 */
package com.app.revenda.utils

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.IOException
import java.nio.charset.Charset

/**
 * convertValue maps through Jackson's tree model, so this can turn a Map into a data class and
 * back. It signals failure with IllegalArgumentException, the only exception caught here.
 */
fun <T> Any.mapTo(type: Class<T>) = try {
    ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).convertValue(
        this,
        type
    )
} catch (e: IllegalArgumentException) {
    e.printStackTrace()
    null
}

fun <T> Any.mapTo(typeReference: TypeReference<T>): T? = try {
    ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .convertValue(this, typeReference)
} catch (e: IllegalArgumentException) {
    e.printStackTrace()
    null
}

fun Any.toJSON(): String? {
    return try {
        val byteArray = ObjectMapper()
            .enable(MapperFeature.USE_ANNOTATIONS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .writeValueAsBytes(this)
        String(byteArray, Charset.defaultCharset())
    } catch (e: IOException) {
        e.printStackTrace()
        ""
    }
}

fun <T> String.fromJSON(type: Class<T>): T? {
    return try {
        ObjectMapper()
            .enable(MapperFeature.USE_ANNOTATIONS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue<T>(this.toByteArray(), type)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun String.fromJSONToMap(): Map<String, Any>? {
    return try {
        // Parses into an untyped value and then casts it. A JSON array or scalar fails the Map
        // cast, and that ClassCastException is caught below, so the result is null.
        ObjectMapper()
            .enable(MapperFeature.USE_ANNOTATIONS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .readValue(this.toByteArray(), object : TypeReference<Any>() {}) as Map<String, Any>
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
