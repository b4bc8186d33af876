/*
 * Serializes one frame as a 16-byte little-endian header followed by an unchanged copy of the
 * payload.
 */
package com.evdadex.remote

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 16-byte frame header, little-endian: payload length, type, flags, reserved, seq */
fun buildFrame(type: Int, payload: ByteArray, flags: Int = 0, seq: Long = 0): ByteArray {
    val buf = ByteArray(Msg.HEADER + payload.size)
    ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Only the low 8 bits of type and flags are kept, and the two reserved bytes are written
        // as zero.
        putInt(payload.size); put(type.toByte()); put(flags.toByte()); putShort(0); putLong(seq)
    }
    System.arraycopy(payload, 0, buf, Msg.HEADER, payload.size)
    return buf
}
