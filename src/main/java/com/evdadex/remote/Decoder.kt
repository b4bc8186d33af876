package com.evdadex.remote

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Hardware decoder with wall-clock playout pacing.
 *
 * Decoded frames are released to the output surface at an absolute
 * System.nanoTime() deadline computed by [renderTimeFor].
 *
 * Pacing model:
 *  - One playout anchor (anchorNs ↔ anchorSeq): frame seq renders at
 *    anchorNs + (seq - anchorSeq) * periodNs + PACING_NS.
 *  - The period is re-estimated from the media PTS slope.
 *  - Late frames: the anchor steps forward so the frame still gets
 *    MIN_LEAD_NS of lead.
 *  - Early: the anchor pulls in when the minimum slack over a window exceeds
 *    the lead by more than SLACK_PULL_NS.
 */
class Decoder(
    mime: String, width: Int, height: Int, fps: Int, csd: ByteArray, surface: Surface,
    private val onRendered: (ptsUs: Long, decodeMs: Double) -> Unit,
    private val onLog: (String) -> Unit,
) {
    /**
     * Chosen once per instance: a decoder whose name advertises low latency for this MIME type if
     * one exists, the platform default otherwise.
     */
    private val codec = pickDecoder(mime)
    private val thread = HandlerThread("decoder").apply { start() }
    private val handler = Handler(thread.looper)
    private val lock = Object()
    private val freeInputs = ArrayDeque<Int>()
    private val pending = ArrayDeque<Triple<ByteArray, Long, Long>>() // au, pts, seq
    private val submitNanos = HashMap<Long, Long>()
    private val seqByPts = HashMap<Long, Long>()

    /**
     * The clamp keeps the divisor in 1..240, so a zero or negative fps cannot divide by zero.
     * Example: 60 fps gives 16_666_666 ns.
     */
    private val nominalPeriodNs = 1_000_000_000L / fps.coerceIn(1, 240)
    private var periodNs = nominalPeriodNs  // locked to the observed media-PTS slope
    private var lastPtsUs = 0L              // for gap re-anchoring
    private var rateSeq0 = -1L              // period lock: seq/PTS window start
    private var ratePts0 = 0L
    private var rateSamples = 0

    // Playout pacing state (output thread only)
    private var anchorSeq = 0L
    private var anchorNs = 0L // frame anchorSeq would render at (ignoring the lead)
    private var lastSeq = -1L
    private var minSlackNs = Long.MAX_VALUE
    private var slackSamples = 0

    // Pacing actuality counters, summarised every 150 frames.
    private var lateFrames = 0
    private var statFrames = 0
    private var statLate = 0
    private var statReanchor = 0
    private var statPulledNs = 0L
    private var statClamped = 0
    private var statMinSlackNs = Long.MAX_VALUE
    private var statMaxSlackNs = 0L
    private var pacingLogged = false

    var dropped = 0
        private set

    /** Smoothed offset between the render deadline and the frame's media
     *  time, in ns. MIN_VALUE until the first frame has been scheduled. */
    @Volatile
    var presentOffsetNs = Long.MIN_VALUE
        private set

    val presentOffset: Long? get() = presentOffsetNs.takeIf { it != Long.MIN_VALUE }

    /**
     * Apply playout pacing to a completed decode and return the absolute
     * System.nanoTime() deadline to pass to releaseOutputBuffer. Called on
     * the codec callback thread.
     */
    private fun renderTimeFor(ptsUs: Long, seq: Long, now: Long): Long {
        // Anchor (or re-anchor on stream jump / decoder gap / seq regression).
        val seqStep = seq - lastSeq
        // Re-anchor on the first frame (anchorNs still 0), an unknown seq (-1 when no seq was
        // recorded for the PTS), a repeated or backwards seq, a jump of more than 15 frames, or a
        // PTS jump above 0.5 s.
        val gap = anchorNs == 0L || seq < 0 || seqStep <= 0 || seqStep > REANCHOR_GAP_FRAMES ||
            ptsUs - lastPtsUs > REANCHOR_GAP_US
        if (gap) {
            anchorNs = now; anchorSeq = seq; minSlackNs = Long.MAX_VALUE; slackSamples = 0
            rateSeq0 = -1L
            if (lastSeq >= 0) statReanchor++
        }
        lastSeq = seq; lastPtsUs = ptsUs

        // Slow PTS-derived period lock: every RATE_WINDOW frames re-estimate
        // the frame period and shift the anchor so the current frame keeps
        // its slot on the new grid.
        if (rateSeq0 < 0) { rateSeq0 = seq; ratePts0 = ptsUs; rateSamples = 0 }
        else if (++rateSamples >= RATE_WINDOW) {
            val ds = seq - rateSeq0
            // PTS is in µs, so multiplying by 1000 keeps dp in the same ns unit as periodNs.
            val dp = (ptsUs - ratePts0) * 1000
            if (ds > 0 && dp > 0) {
                val measured = dp / ds
                // Re-lock only on a drift above 0.5% of the period. At 16.67 ms that threshold is
                // about 83 µs, which filters PTS jitter.
                if (abs(measured - periodNs) > periodNs / 200) {
                    onLog("pacing: period ${periodNs / 100_000 / 10.0} -> " +
                          "${measured / 100_000 / 10.0} ms (declared ${nominalPeriodNs / 100_000 / 10.0})")
                    // Keeps this frame's slot fixed across the period change: anchor + k*old ==
                    // anchor' + k*new. Example: k=120 and a period 16_667 ns longer moves the
                    // anchor back about 2 ms.
                    anchorNs += (seq - anchorSeq) * (periodNs - measured)
                    periodNs = measured
                }
            }
            rateSeq0 = seq; ratePts0 = ptsUs; rateSamples = 0
        }

        var t = anchorNs + (seq - anchorSeq) * periodNs + PACING_NS

        // Hard ceiling: never schedule further ahead than the lead plus two
        // frame periods.
        val maxLeadNs = PACING_NS + 2 * periodNs
        if (t - now > maxLeadNs) {
            // Moving the anchor back, and not only t, keeps later frames on the clamped grid.
            // Example: at 60 fps the ceiling is 210 + 33.3 = 243.3 ms.
            anchorNs -= (t - now) - maxLeadNs
            t = now + maxLeadNs
            statClamped++
        }

        val slack = t - now
        statFrames++
        if (slack < statMinSlackNs) statMinSlackNs = slack
        if (slack > statMaxSlackNs) statMaxSlackNs = slack
        if (statFrames >= 150) {
            onLog("pacing: ${statFrames}f slack=${statMinSlackNs / 1_000_000}.." +
                  "${statMaxSlackNs / 1_000_000}ms late=$statLate reanchor=$statReanchor " +
                  "pulled=${statPulledNs / 1_000_000}ms clamped=$statClamped " +
                  "period=${periodNs / 100_000 / 10.0}ms")
            statFrames = 0; statMinSlackNs = Long.MAX_VALUE; statMaxSlackNs = 0
            statLate = 0; statReanchor = 0; statPulledNs = 0; statClamped = 0
        }

        if (slack < MIN_LEAD_NS) {
            // Late: push the anchor forward so this frame still gets the
            // minimum lead; the grid stays slipped by that amount.
            minSlackNs = Long.MAX_VALUE; slackSamples = 0; lateFrames++; statLate++
            anchorNs += MIN_LEAD_NS - slack
            t = now + MIN_LEAD_NS
        } else {
            if (slack < minSlackNs) minSlackNs = slack
            if (++slackSamples >= SLACK_WINDOW) {
                // Consistently early over the window: pull the anchor in so
                // the minimum slack returns to the lead.
                val excess = minSlackNs - PACING_NS
                if (excess > SLACK_PULL_NS) {
                    anchorNs -= excess; t -= excess; statPulledNs += excess
                }
                minSlackNs = Long.MAX_VALUE; slackSamples = 0
            }
        }

        // Render deadline relative to media time, smoothed over ~10 frames.
        presentOffsetNs = presentOffsetNs.let { if (it == Long.MIN_VALUE) t - ptsUs * 1000
            else it + ((t - ptsUs * 1000) - it) / 10 }
        // Logged at most once. A late frame resets slackSamples, so this may fire well after the
        // first 30 frames.
        if (!pacingLogged && slackSamples == 30) {
            pacingLogged = true
            onLog("pacing: anchored, min slack ${minSlackNs / 1_000_000} ms over 30 frames, " +
                  "late=$lateFrames")
        }
        return t
    }

    init {
        val format = MediaFormat.createVideoFormat(mime, width, height)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(csd))
        if (Build.VERSION.SDK_INT >= 30)
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
        // Prefer realtime scheduling for the codec worker threads.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)
        // Qualcomm low-latency decode; ignored if the platform doesn't
        // understand it.
        format.setInteger("vendor.qti-ext-dec-low-latency.enable", 1)

        codec.setCallback(object : MediaCodec.Callback() {
            override fun onInputBufferAvailable(c: MediaCodec, index: Int) {
                synchronized(lock) { freeInputs.addLast(index); pump() }
            }
            override fun onOutputBufferAvailable(c: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                // Both entries are removed under the lock because pump() fills them from the
                // submitting thread. A missing queuedAt skips onRendered, and a missing seq forces
                // a re-anchor.
                val (queuedAt, seq) = synchronized(lock) {
                    submitNanos.remove(info.presentationTimeUs) to
                        (seqByPts.remove(info.presentationTimeUs) ?: -1L)
                }
                val now = System.nanoTime()
                queuedAt?.let { onRendered(info.presentationTimeUs, (now - it) / 1e6) }
                // The second argument is an absolute System.nanoTime() deadline, not a flag.
                c.releaseOutputBuffer(index, renderTimeFor(info.presentationTimeUs, seq, now))
            }
            override fun onError(c: MediaCodec, e: MediaCodec.CodecException) {
                onLog("decoder error: ${e.diagnosticInfo}")
            }
            override fun onOutputFormatChanged(c: MediaCodec, format: MediaFormat) {
                onLog("decoder format: $format")
            }
        }, handler)
        // MediaCodec requires setCallback before configure for asynchronous mode.
        codec.configure(format, surface, null, 0)
        codec.start()
        // Runtime variant of the vendor knob; a rejection is ignored.
        runCatching {
            codec.setParameters(Bundle().apply { putInt("vendor.qti-ext-dec-low-latency.enable", 1) })
        }
        onLog("decoder: ${codec.name} · $mime ${width}x$height @ $fps " +
              "· pacing grid ${periodNs / 1_000_000} ms + lead ${PACING_NS / 1_000_000} ms")
    }

    /** seq: frame sequence number, used for playout pacing. */
    fun submit(au: ByteArray, ptsUs: Long, seq: Long) {
        synchronized(lock) {
            // Before the add, pending holds at most 5 entries. When the codec lags, the oldest
            // access unit is dropped and counted.
            if (pending.size > 4) { pending.removeFirst(); dropped++ }
            pending.addLast(Triple(au, ptsUs, seq))
            pump()
        }
    }

    // Caller holds lock.
    private fun pump() {
        while (freeInputs.isNotEmpty() && pending.isNotEmpty()) {
            val index = freeInputs.removeFirst()
            val (au, ptsUs, seq) = pending.removeFirst()
            // Both the index and the access unit have already been dequeued. A null buffer
            // therefore skips both.
            val buffer = codec.getInputBuffer(index) ?: continue
            buffer.clear()
            buffer.put(au)
            submitNanos[ptsUs] = System.nanoTime()
            // Both maps are keyed by PTS, so a repeated PTS overwrites the earlier entry.
            seqByPts[ptsUs] = seq
            codec.queueInputBuffer(index, 0, au.size, ptsUs, 0)
        }
    }

    fun release() {
        runCatching { codec.stop() }
        runCatching { codec.release() }
        // Runs after the codec is released, so the looper quits only once no more callbacks are
        // expected.
        thread.quitSafely()
    }

    companion object {
        /** Playout lead added to each frame's slot on the pacing grid. */
        const val PACING_NS = 210_000_000L

        private const val MIN_LEAD_NS = 4_000_000L // below this a frame counts as late
        private const val SLACK_PULL_NS = 10_000_000L
        private const val REANCHOR_GAP_FRAMES = 15L
        private const val REANCHOR_GAP_US = 500_000L // decoder stall / seek
        private const val SLACK_WINDOW = 90    // min-slack window, in frames
        private const val RATE_WINDOW = 120    // period lock re-estimation

        // Prefer a decoder whose name advertises low latency for this MIME
        // type; the platform default otherwise.
        private fun pickDecoder(mime: String): MediaCodec {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            val vendorLowLatency = list.codecInfos.firstOrNull {
                !it.isEncoder && it.name.contains("low_latency", ignoreCase = true) &&
                    it.supportedTypes.any { type -> type.equals(mime, ignoreCase = true) }
            }
            return vendorLowLatency?.let { MediaCodec.createByCodecName(it.name) }
                ?: MediaCodec.createDecoderByType(mime)
        }
    }
}
