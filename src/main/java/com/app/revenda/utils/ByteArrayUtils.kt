/*
 * Hex-encodes byte arrays and gzips or ungzips them, all in memory.
 */
package com.app.revenda.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

private val HEX_CHARS = "0123456789ABCDEF".toCharArray()

fun ByteArray.toHex(): String {
    val result = StringBuffer()
    forEach {
        val octet = it.toInt()
        // The masks strip the sign extension from toInt. For byte -1, the high nibble is 0xF0
        // shifted to 15 and the low nibble is 15, so it prints FF.
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }
    return result.toString()
}

@Throws(IOException::class)
fun ByteArray.compress(): ByteArray {
    val os = ByteArrayOutputStream(this.size)
    val gos = GZIPOutputStream(os)
    gos.write(this)
    // Closing the gzip stream first writes the final block and trailer; reading the bytes before
    // that would give truncated output.
    gos.close()
    val compressed = os.toByteArray()
    os.close()
    return compressed
}

@Throws(IOException::class)
fun ByteArray.decompress(): ByteArray {
    val BUFFER_SIZE = 1
    val bais = ByteArrayInputStream(this)
    val gis = GZIPInputStream(bais, BUFFER_SIZE)
    var n: Int
    val data = ByteArray(BUFFER_SIZE)
    var buffer = ByteArray(0)
    // Reads one byte per call and copies the whole result on every append, until read returns -1
    // at end of stream.
    do {
        n = gis.read(data)
        // only append the bytes actually read; the end-of-stream read leaves stale data
        if (n > 0) {
            buffer += data.copyOf(n)
        }
    } while (n != -1)
    gis.close()
    bais.close()
    return buffer
}
