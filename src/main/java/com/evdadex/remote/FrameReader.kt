/*
 * Reads frames from a blocking stream, reusing one header buffer: the length (int), type, flags,
 * reserved short and seq (long), all little-endian, then exactly length payload bytes.
 */
package com.evdadex.remote

import java.io.EOFException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FrameReader(private val input: InputStream) {
    private val header = ByteArray(Msg.HEADER)

    fun read(): Frame {
        readFully(header, Msg.HEADER)
        val bb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val length = bb.int
        val type = bb.get().toInt() and 0xFF
        val flags = bb.get().toInt() and 0xFF
        bb.short // reserved
        val seq = bb.long
        // The check runs before allocation, so a negative length or one above Msg.MAX_PAYLOAD
        // throws without allocating.
        require(length in 0..Msg.MAX_PAYLOAD) { "bad frame length $length" }
        val payload = ByteArray(length)
        readFully(payload, length)
        return Frame(type, flags, seq, payload)
    }

    private fun readFully(buf: ByteArray, n: Int) {
        var off = 0
        // A single read may return fewer bytes, so this loops; end of stream mid-frame throws
        // EOFException.
        while (off < n) {
            val read = input.read(buf, off, n - off)
            if (read < 0) throw EOFException("peer closed")
            off += read
        }
    }
}
