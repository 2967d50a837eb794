package com.app.revenda.utils

import java.nio.ByteBuffer

// DataPack class definition
class DataPack(
    var startByte: Short = 19011,
    var size: Int = 0,
    var data: ByteArray = ByteArray(0)
) {

    var flags: Byte = 0 // Variable to store flags
    /**
     * Two bytes of startByte, one of flags and two of size, as written by toByteArray and read
     * back by assign.
     */
    val headerSize = 5 // Size of the header in bytes

    // Convert DataPack to ByteArray
    fun toByteArray(): ByteArray {
        size = data.size // Set the size to the data size
        val crcGen = java.util.zip.CRC32() // Initialize CRC32

        // Compress data if its size is greater than 100 bytes
        var processedData = data
        // Payloads over 100 bytes go out compressed with flags set to 1. An uncompressed 10-byte
        // payload yields 5 + 10 + 4 = 19 bytes.
        if (data.size > 100) {
            flags = 1 // Mark as compressed
            processedData = data.compress()
            size = processedData.size // Update size after compression
        }

        // Header: startByte + flags + size
        val startBytes = ByteBuffer.allocate(2).putShort(startByte).array()
        val flagBytes = ByteBuffer.allocate(1).put(flags).array()
        // Only the low 16 bits of size are written, and assign reads them back unsigned as 0 to
        // 65535.
        val sizeBytes = ByteBuffer.allocate(2).putShort(size.toShort()).array()
        val dados = startBytes.plus(flagBytes).plus(sizeBytes).plus(processedData) // DataPack header + processed data

        // Calculate CRC
        crcGen.update(dados)

        // CRC (4 bytes)
        val crcBytes = ByteBuffer.allocate(4).putInt(crcGen.value.toInt()).array()

        // Header + data + CRC
        return dados.plus(crcBytes)
    }

    // Calculate CRC32 of the DataPack
    fun calculateCrc(): Long {
        val crcGen = java.util.zip.CRC32() // New CRC32 instance

        val startBytes = ByteBuffer.allocate(2).putShort(startByte).array()
        val flagBytes = ByteBuffer.allocate(1).put(flags).array()
        val sizeBytes = ByteBuffer.allocate(2).putShort(size.toShort()).array()
        val dados = startBytes.plus(flagBytes).plus(sizeBytes).plus(data)

        crcGen.update(dados)
        return crcGen.value
    }

    // Assign data from ByteBuffer to DataPack
    fun assign(buffer: ByteBuffer): Boolean {
        if (buffer.short != startByte) return false // Verify start byte

        flags = buffer.get() // Extract flags

        // Get the size and ensure it's valid
        size = buffer.short.toInt().and(0xFFFF)
        if (size + headerSize + 4 > buffer.limit()) return false // Check buffer size, CRC included

        for (byte in headerSize..(headerSize + size - 1)) {
            data = data.plus(buffer.get()) // Extract each byte from buffer
        }

        // Extract the CRC and convert to Long
        val crc = buffer.int.toLong().and(0xFFFFFFFF)
        // The CRC covers the bytes as received, so decompression must come after this check.
        return if (calculateCrc() == crc) {
            if (flags.toInt() == 1) {
                data = data.decompress() // Decompress if necessary
            }
            true
        } else {
            false
        }
    }
}
