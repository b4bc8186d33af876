package com.evdadex.remote

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread

/**
 * Plays the host's 48 kHz stereo 16-bit PCM. Chunks queue for the player's own thread, which
 * holds each until it is as late as the picture ([Decoder.PACING_NS] of playout lead) plus the
 * host's av_base_ms and the user's A/V offset, both read at play time, so the link's reader
 * thread never blocks here.
 */
class AudioPlayer(private val onLog: (String) -> Unit) {
    private val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setAudioFormat(AudioFormat.Builder().setSampleRate(48_000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        .setBufferSizeInBytes(AudioTrack.getMinBufferSize(48_000, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(48_000 * 4 / 10))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    // PCM with the System.nanoTime() it arrived at; about two seconds of 10 ms chunks.
    private val queue = LinkedBlockingQueue<Pair<ByteArray, Long>>(200)
    @Volatile private var running = true
    private val player = thread(name = "audio") { play() }

    /** How long a chunk waits after it arrives, in ms. */
    internal val delayMs get() =
        (Decoder.PACING_NS / 1_000_000 + Session.avBaseMs + Session.avOffsetMs).coerceAtLeast(0L)

    fun submit(pcm: ByteArray, ptsUs: Long) {
        // A full queue means playback stalled: the oldest chunk goes.
        while (!queue.offer(pcm to System.nanoTime())) queue.poll()
    }

    private fun play() {
        try {
            track.play()
            onLog("audio: playing, delay ${delayMs} ms")
            while (running) {
                val (pcm, arrived) = queue.take()
                val waitNs = arrived + delayMs * 1_000_000 - System.nanoTime()
                if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                track.write(pcm, 0, pcm.size)
            }
        } catch (_: InterruptedException) {
        } finally {
            track.release()
        }
    }

    fun release() {
        running = false
        // stop() frees a blocked write; the player thread releases the track.
        runCatching { track.stop() }
        player.interrupt()
    }
}
