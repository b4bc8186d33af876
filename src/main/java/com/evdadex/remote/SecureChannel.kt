package com.evdadex.remote

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM over one link, keyed by HMAC-SHA256(key, "channel" ‖ hostNonce ‖ ourNonce).
 * A sealed payload is 12 random nonce bytes, then ciphertext and tag; both directions alike.
 */
class SecureChannel(key: ByteArray, hostNonce: ByteArray, ourNonce: ByteArray) {
    private val aes = SecretKeySpec(hmac(key, "channel".toByteArray() + hostNonce + ourNonce), "AES")
    private val random = SecureRandom()

    fun seal(plain: ByteArray): ByteArray {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, aes, GCMParameterSpec(128, iv))
        return iv + c.doFinal(plain)
    }

    /** The plain payload, or null when it does not authenticate. */
    fun open(sealed: ByteArray): ByteArray? = runCatching {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, aes, GCMParameterSpec(128, sealed, 0, 12))
        c.doFinal(sealed, 12, sealed.size - 12)
    }.getOrNull()

    companion object {
        /** Proof of the key for one handshake: HMAC-SHA256(key, mode ‖ hostNonce ‖ ourNonce). */
        fun mac(key: ByteArray, hostNonce: ByteArray, ourNonce: ByteArray, mode: String) =
            hmac(key, mode.toByteArray() + hostNonce + ourNonce)

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }
    }
}
