package com.evdadex.remote

import android.app.Notification
import android.app.NotificationManager
import android.graphics.SurfaceTexture
import android.media.AudioTrack
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaFormat
import android.os.Build
import android.view.Surface
import com.evdadex.remote.Session.State.*
import com.evdadex.remote.stubs.PcStandIn
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = RuntimeEnvironment.getApplication()
    private val pc = PcStandIn()
    /**
     * Every state Session reports, in order; copy-on-write lists let callback threads append while
     * the test thread reads.
     */
    private val states = CopyOnWriteArrayList<Session.State>()
    private val logs = CopyOnWriteArrayList<String>()
    private val fed = CopyOnWriteArrayList<ByteArray>() // access units the codec took in

    @Before fun setUp() {
        Session.init(app)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.test.hevc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160))
                .setColorFormats(intArrayOf(COLOR_FormatSurface)).build()).build())
        // Input and output buffers are 65536 bytes each; the callback copies through a duplicate
        // so the input's position is untouched, then passes the input straight to the output.
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o ->
            fed += ByteArray(i.remaining()).also { i.duplicate().get(it) }; o.put(i) })
        Session.onState = { s, _ -> states += s }
        Session.onLog = { logs += it }
    }

    @After fun tearDown() {
        Session.disconnect()
        Session.setSurface(null)
        Session.onState = null; Session.onLog = null; Session.onStats = null; Session.onStreamActive = null
        pc.close()
    }

    /**
     * Checks the condition before the deadline, so an already-true condition returns at once;
     * otherwise it polls every 10 ms and fails with "timed out" past the deadline.
     */
    private fun waitFor(ms: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(10) }
    }

    private fun pair(pin: String = pc.pin) =
        Session.startPairing(PendingPair(pin.toByteArray(), listOf("127.0.0.1"), pc.port), "My PC")

    private fun paired() { pair(); waitFor { last() == CONNECTED } }

    private fun last() = states.lastOrNull() // Session.state is set before onState runs

    private fun auths() = pc.modes.count { it == "auth" }

    // The attempt began (CONNECTING) and has ended back at IDLE.
    private fun ended() = states.indexOf(CONNECTING).let { it >= 0 && states.lastIndexOf(IDLE) > it }

    private fun surface() = Surface(SurfaceTexture(0))

    // Lets the ended link's threads finish. Without it, a connect right after disconnect() races
    // them: the old retry loop can live on beside the new one.
    private fun settle() = Thread.getAllStackTraces().keys
        .filter { it.name == "remote-pair" || it.name == "remote-reconnect" }.forEach { it.join(3000) }

    @Test fun pairingStoresTheHost() {
        // A stored-key attempt still on its first address gives way to the pairing and dials no more.
        ServerSocket(0).use { silent ->
            Store.savePaired(app, PairedHost("h", "n", "d", ByteArray(32), listOf("127.0.0.1", "127.0.0.1"), silent.localPort))
            Session.connectStored()
            // The 5-second timeout makes accept throw, failing the test, if the stored attempt
            // never dials.
            silent.soTimeout = 5000; val first = silent.accept()
            states.clear(); paired(); first.close()
            // runCatching turns the accept timeout into null, so a null here shows no dial to the
            // second address within 500 ms.
            silent.soTimeout = 500; assertNull(runCatching { silent.accept() }.getOrNull())
        }
        Session.sendInput(byteArrayOf(2))
        waitFor { "click" in pc.inputs }
        assertEquals(listOf(IDLE, CONNECTING, WAITING_CONFIRM, CONNECTED), states)
        val h = Store.paired(app)!!
        assertEquals(pc.hostId, h.hostId); assertEquals(pc.name, h.name)
        assertArrayEquals(pc.devices[h.deviceId], h.deviceKey)
        assertEquals(listOf("127.0.0.1"), h.ips); assertEquals(pc.port, h.port)
    }

    @Test fun pairingFailsOnWrongPinOrWhenThePcIsNotPairing() {
        pair("000000"); waitFor { ended() }
        assertNull(Store.paired(app))
        pc.pairing = false; states.clear()
        pair(); waitFor { ended() }
        assertTrue("E_NOT_PAIRING" in logs); assertNull(Store.paired(app)); assertEquals(IDLE, Session.state)
    }

    @Test fun reconnectsWithTheStoredKeyWhenTheLinkDrops() {
        paired(); states.clear()
        pc.dropLink() // the pairing link ends: carry on with the stored key
        waitFor { auths() == 1 && last() == CONNECTED }
        assertEquals(RETRYING, states[0])
        Session.disconnect(); settle()
        Session.connectStored()
        waitFor { auths() == 2 && last() == CONNECTED }
        states.clear(); pc.dropLink()
        waitFor { auths() == 3 && last() == CONNECTED }
        assertEquals(listOf(RETRYING, CONNECTED), states)
        // Type 1, then two little-endian shorts: bytes 3,0 give 3 and bytes -2,-1 give -2, hence
        // "move 3,-2".
        Session.sendInput(byteArrayOf(1, 3, 0, -2, -1))
        waitFor { "move 3,-2" in pc.inputs }
    }

    @Test fun disconnectStopsTheLinkAndTheForegroundService() {
        paired()
        val sa = shadowOf(app)
        val started = sa.nextStartedService
        assertEquals(RemoteService::class.java.name, started.component!!.className)
        // Builds the started service from its intent and runs onStartCommand so its foreground
        // notification can be inspected.
        val svc = Robolectric.buildService(RemoteService::class.java, started).create().startCommand(0, 1).get()
        val n = shadowOf(svc).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.notif_channel),
            svc.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(n.channelId).name)
        // Drains earlier stop records so the next check sees only the stop that disconnect causes.
        while (sa.nextStoppedService != null) Unit
        Session.disconnect()
        assertEquals(IDLE, Session.state)
        assertEquals(RemoteService::class.java.name, sa.nextStoppedService.component!!.className)
        waitFor { pc.linkCount == 0 }
    }

    @Test fun forgetDropsTheStoredHost() {
        paired()
        Session.forget(); settle()
        assertNull(Store.paired(app)); assertEquals(IDLE, Session.state)
    }

    @Test fun helloPingStatAndRevoke() {
        val ticks = CopyOnWriteArrayList<Long>()
        Session.onStats = { ticks += System.currentTimeMillis() }
        paired()
        val h = pc.hellos[0]
        assertEquals(Build.MODEL, h.getJSONObject("device").getString("model"))
        assertTrue(h.getJSONArray("displays").length() > 0)
        assertEquals("video/hevc", h.getJSONArray("codecs").getJSONObject(0).getString("mime"))
        pc.ping(byteArrayOf(7, 8, 9))
        waitFor { pc.pongs.isNotEmpty() }
        assertArrayEquals(byteArrayOf(7, 8, 9), pc.pongs[0])
        waitFor { ticks.size >= 3 && pc.stats.size >= 3 }
        // Each gap between stats callbacks must fall within 800 to 1500 ms.
        assertTrue(ticks.zipWithNext { a, b -> b - a }.all { it in 800..1500 })
        pc.revoke()
        waitFor { Session.state == IDLE }
        assertNull(Store.paired(app)); assertTrue("E_REVOKED" in logs)
    }

    @Test fun videoDecodesOnTheSurface() {
        val active = CopyOnWriteArrayList<Boolean>()
        Session.onStreamActive = { active += it }
        Session.setSurface(surface())
        paired()
        pc.startStream()
        waitFor { active == listOf(true) }
        // Each of the 5 frames is 3000 bytes starting 0,0,0,1, so it[3] == 1 checks that the start
        // code reached the codec intact.
        pc.sendVideo(5, 3000)
        waitFor { fed.size == 5 }
        assertTrue(fed.all { it.size == 3000 && it[3] == 1.toByte() })
        pc.stopStream()
        waitFor { active == listOf(true, false) }
        // A surface that appears after STREAM_START gets the PC a fresh HELLO.
        Session.setSurface(null); pc.startStream()
        waitFor { active.size == 3 }
        val n = pc.hellos.size
        Session.setSurface(surface())
        waitFor { pc.hellos.size == n + 1 }
    }

    @Test fun audioPlaysFromTheAuxLinkUntilStreamStop() {
        val written = CopyOnWriteArrayList<Pair<AudioTrack, Int>>()
        // Records each track with the bytes written to it.
        ShadowAudioTrack.addAudioDataListener { t, b, _ -> written += t to b.size }
        paired()
        waitFor { pc.auxUp }
        assertEquals("aux", pc.sendAudio(100))
        // 100 ms is 10 frames of 480 stereo samples at 2 bytes each: 10 × 1920 = 19200 = 100 ×
        // 192.
        waitFor { written.sumOf { it.second } == 100 * 192 } // 48 kHz, stereo, 16 bit
        pc.stopStream()
        waitFor { written.last().first.state == AudioTrack.STATE_UNINITIALIZED }
        // The main link drops: its aux link goes with it, and the new main link opens its own.
        pc.dropMain()
        // Two "aux" modes mean the first aux link plus the new main link's own; two live links are
        // that new main and its aux.
        waitFor { pc.modes.count { it == "aux" } == 2 && pc.linkCount == 2 }
    }

    @Test fun avOffsetIsKeptAcrossLaunches() {
        Session.avOffsetMs = -120
        // A new process starts with the field at 0.
        Session::class.java.getDeclaredField("avOffsetMs").apply { isAccessible = true }.setLong(null, 0)
        // init must restore -120 from storage, since the field was just reset.
        Session.init(app)
        assertEquals(-120L, Session.avOffsetMs)
    }

    @Test fun secureChannelRefusesWrongKeysAndTampering() {
        // A patterned key with fixed host and device nonces, so each seal and MAC here uses the
        // same inputs.
        val k = ByteArray(32) { it.toByte() }; val hn = ByteArray(16) { 1 }; val on = ByteArray(16) { 2 }
        assertFalse(SecureChannel.mac(k, hn, on, "auth").contentEquals(SecureChannel.mac(ByteArray(32), hn, on, "auth")))
        val sealed = SecureChannel(k, hn, on).seal("hi".toByteArray())
        assertArrayEquals("hi".toByteArray(), SecureChannel(k, hn, on).open(sealed))
        // Changing one byte of the sealed data must make open return null.
        assertNull(SecureChannel(k, hn, on).open(sealed.copyOf().also { it[13] = (it[13] + 1).toByte() }))
        assertNull(SecureChannel(ByteArray(32), hn, on).open(sealed))
    }

    @Test fun backoffDoublesFromHalfASecondToEight() {
        // The socket is closed as soon as its port is read, so every dial to that port fails.
        val closed = ServerSocket(0).use { it.localPort }
        Store.savePaired(app, PairedHost("h", "n", "d", ByteArray(32), listOf("127.0.0.1"), closed))
        val at = CopyOnWriteArrayList<Long>()
        Session.onState = { s, _ -> if (s == RETRYING) at += System.currentTimeMillis() }
        Session.connectStored()
        waitFor(30_000) { at.size >= 7 } // 0.5+1+2+4+8+8 s: the cap shows twice
        val gaps = at.zipWithNext { a, b -> b - a }
        // Seven RETRYING times give six gaps, each allowed 10 ms early to 500 ms late.
        listOf(500L, 1000, 2000, 4000, 8000, 8000).forEachIndexed { i, d -> assertTrue("gap $i: ${gaps[i]}", gaps[i] in d - 10..d + 500) }
    }

    @Test fun promoteIpPutsTheAnsweringAddressFirst() {
        Store.savePaired(app, PairedHost("h", "n", "d", ByteArray(1), listOf("a", "b", "c"), 1))
        // The promoted address moves to the front while the others keep their order.
        Store.promoteIP(app, "c")
        assertEquals(listOf("c", "a", "b"), Store.paired(app)!!.ips)
    }

    @Test fun audioDelayIsLeadPlusBasePlusOffsetFlooredAtZero() {
        val p = AudioPlayer {}
        Session.avBaseMs = 40; Session.avOffsetMs = -100
        // 150 = lead + 40 − 100, so this arithmetic puts the lead at 210 ms.
        assertEquals(150L, p.delayMs)
        Session.avOffsetMs = -500
        // 210 + 40 − 500 = −250, floored to 0.
        assertEquals(0L, p.delayMs)
        p.release()
    }

    @Test fun decoderDropsTheOldestPastFiveQueued() {
        val gate = CountDownLatch(1); val busy = CountDownLatch(1)
        // Holding the codec's output callback keeps its only input buffer in use.
        val d = Decoder("video/hevc", 640, 480, 60, byteArrayOf(0, 0, 0, 1), surface(),
            { _, _ -> busy.countDown(); gate.await(5, SECONDS) }, {})
        // This first unit takes the codec's input buffer; busy shows the output callback is now
        // blocked.
        d.submit(byteArrayOf(0), 0, 0)
        assertTrue(busy.await(5, SECONDS))
        // Eight more units queue behind it; past five queued the oldest go, so units 1, 2 and 3
        // are dropped: 8 − 5 = 3.
        for (i in 1..8) d.submit(byteArrayOf(i.toByte()), i * 16_667L, i.toLong())
        assertEquals(3, d.dropped)
        gate.countDown()
        waitFor { fed.size == 6 }
        // Unit 0 was already in the codec; after release, only the five newest queued units, 4 to
        // 8, follow it.
        assertEquals(listOf(0, 4, 5, 6, 7, 8), fed.map { it[0].toInt() })
        d.release()
    }
}
