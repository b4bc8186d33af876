/*
 * Defines the protocol's message type codes, the flag bits of the frame header and the size limits
 * shared by the code that builds and reads frames.
 */
package com.evdadex.remote

object Msg {
    const val CHALLENGE = 0x00
    const val HELLO = 0x01; const val HELLO_ACK = 0x02; const val PAIRED = 0x03
    const val STREAM_START = 0x10; const val VIDEO = 0x11; const val STREAM_STOP = 0x12; const val AUDIO = 0x14
    const val STATUS = 0x13
    const val STAT = 0x20
    const val REQUEST_IDR = 0x21
    const val INPUT = 0x30
    const val PING = 0x40; const val PONG = 0x41
    const val BYE = 0x50

    // frame header flag bits
    const val FLAG_KEYFRAME = 1; const val FLAG_JSON = 2; const val FLAG_ENCRYPTED = 4

    /**
     * This is the fixed header size that buildFrame writes before every payload.
     */
    const val HEADER = 16
    const val MAX_PAYLOAD = 16 * 1024 * 1024
}
