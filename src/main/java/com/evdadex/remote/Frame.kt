package com.evdadex.remote

/**
 * Wire frame: 16-byte little-endian header, then payload.
 */
class Frame(val type: Int, val flags: Int, val seq: Long, var payload: ByteArray) {
    /**
     * Flag bit 0 marks a keyframe.
     */
    val isKeyframe get() = flags and Msg.FLAG_KEYFRAME != 0
    /** flags bit 2: payload is encrypted. */
    val isEncrypted get() = flags and Msg.FLAG_ENCRYPTED != 0
}
