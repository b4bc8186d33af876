package com.evdadex.remote

import android.content.Context
import android.util.Base64
import android.view.Surface
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Process-wide connection state. A Surface is attached/detached from outside;
 * connecting and reconnecting run on their own background threads, so the
 * public entry points (connectStored(), disconnect()) return right away.
 */
object Session {
    enum class State { IDLE, CONNECTING, WAITING_CONFIRM, CONNECTED, RETRYING }

    var onState: ((State, String) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var onStats: ((String) -> Unit)? = null

    @Volatile var state = State.IDLE
        private set

    /**
     * Fires true/false when a stream actually starts/stops. This is the truth
     * for "is there video" — `state == CONNECTED` is NOT, because CONNECTED is
     * set the moment the control link authenticates, which happens before any
     * video arrives, and stays set after the host stops its stream. Anything
     * gating on "do we have a picture" must listen to THIS, not onState.
     */
    var onStreamActive: ((Boolean) -> Unit)? = null

    val isPaired get() = Store.paired(app) != null
    /**
     * Until a host is stored, the name given to startPairing is shown.
     */
    val pairedName: String get() = Store.paired(app)?.name ?: pendingName
    @Volatile var avOffsetMs: Long = 0L
        set(v) { field = v; if (::app.isInitialized) Store.setAvOffset(app, v) }

    /** Host's av_base_ms from the current STREAM_START; 0 once disconnected. */
    @Volatile var avBaseMs = 0L

    @Volatile private var client: Client? = null
    @Volatile private var pending: PendingPair? = null   // non-null = pairing attempt
    @Volatile private var surface: Surface? = null
    @Volatile private var wantConnected = false
    private var reconnectThread: Thread? = null   // the single outstanding reconnector
    private lateinit var app: Context
    @Volatile private var pendingName = "Computer"
    // Bumped by disconnect(): an attempt thread that started before it then stops.
    @Volatile private var attempt = 0

    fun init(c: Context) {
        // Holding the application context keeps this process-wide object from retaining an
        // Activity.
        app = c.applicationContext
        avOffsetMs = Store.avOffset(app)
        FileLog.init(app)
    }

    /** Begin a pairing attempt with `p`, showing `name` until the host names itself. */
    fun startPairing(p: PendingPair, name: String) {
        // Tears down any existing connection or reconnect loop before this attempt replaces it.
        disconnect()
        val my = attempt
        pending = p
        pendingName = name
        wantConnected = true
        setState(State.CONNECTING)
        Thread {
            connectOnce(p.ips, p.port, my)
            // A disconnect() or a newer attempt has taken over from this one.
            if (my != attempt) return@Thread
            // The attempt has ended here. If the confirmation stored credentials, the stored-key
            // retry loop takes over; otherwise pairing failed and the state returns to IDLE.
            pending = null
            // Once paired, carry on with the stored credentials. The pairing link has ended, so
            // the state leaves CONNECTED first, or connectStored would take it as still up.
            if (wantConnected) {
                if (isPaired) { setState(State.RETRYING, ""); connectStored() } else setState(State.IDLE, "")
            }
        }.apply { this.name = "remote-pair" }.start()
    }

    /**
     * Connect with stored credentials, retrying with a 0.5s→8s backoff until
     * told to stop. Returns immediately; the attempts run on their own thread.
     * Does nothing while already connected or connecting.
     */
    fun connectStored() {
        val h = Store.paired(app) ?: return
        // Only CONNECTED and CONNECTING short-circuit. A call while RETRYING or WAITING_CONFIRM
        // tears down the current attempt and restarts the loop with a fresh 0.5s delay.
        if (wantConnected && (state == State.CONNECTED || state == State.CONNECTING)) return
        disconnect()
        val my = attempt
        wantConnected = true
        setState(State.CONNECTING)
        val t = Thread {
            var delay = 500L
            while (wantConnected && my == attempt) {
                val connected = connectOnce(h.ips, h.port, my)
                if (connected) delay = 500L           // success resets backoff
                if (!wantConnected || my != attempt) break
                setState(State.RETRYING, "")
                try { Thread.sleep(delay) } catch (_: InterruptedException) { break }
                // Delays run 500, 1000, 2000, 4000, 8000, 8000 ms. Even after a successful session
                // the loop still sleeps 500 ms before dialing again.
                delay = (delay * 2).coerceAtMost(8000L)
            }
        }
        t.name = "remote-reconnect"
        reconnectThread = t
        t.start()
    }

    /** Stop everything and go back to IDLE. */
    fun disconnect() {
        wantConnected = false
        pending = null
        // The interrupt only wakes the backoff sleep. An attempt already in progress is ended by
        // client.stop() closing its socket.
        reconnectThread?.interrupt()
        reconnectThread = null
        synchronized(this) { attempt++; client?.stop(); client = null }
        avBaseMs = 0L
        RemoteService.stop(app)
        setState(State.IDLE, "")
    }

    fun forget() { disconnect(); Store.forget(app) }

    /** Called when the video Surface is ready / destroyed. */
    fun setSurface(s: Surface?) {
        surface = s
        client?.setSurface(s)
    }

    fun sendInput(payload: ByteArray) {
        client?.sendInput(payload)
    }

    /** Try each address in order until one connects and authenticates. */
    private fun connectOnce(ips: List<String>, port: Int, my: Int): Boolean {
        for (ip in ips) {
            // A non-null pending puts the client in pair mode; null means stored-key auth.
            val c = Client(app, ip, port, pending, surface)
            // Checked before every address, under the lock disconnect() takes, so a disconnect or
            // a newer attempt stops the walk, and a client set here is always the one it stops.
            synchronized(this) { if (!wantConnected || my != attempt) return false; client = c }
            val ok = c.runBlocking()
            // Cleared after each attempt, so setSurface and sendInput never reach a finished
            // client; a newer attempt's client stays.
            synchronized(this) { if (client === c) client = null }
            if (ok) { Store.promoteIP(app, ip); return true }
        }
        return false
    }

    // --- the connection itself ------------------------------------------------

    /** Records the new state, logs it and notifies onState. */
    internal fun setState(s: State, detail: String = "") {
        state = s
        FileLog.log("state: $s $detail")
        onState?.invoke(s, detail)
    }

    private class Client(
        private val app: Context, private val host: String, private val port: Int,
        private val pairWith: PendingPair?, initialSurface: Surface?
    ) {
        @Volatile private var running = true
        private var socket: Socket? = null
        private var out: OutputStream? = null
        private var channel: SecureChannel? = null
        // ALL outbound frames go through this single thread. Two threads writing
        // one socket could interleave bytes mid-frame (network thread posting
        // STAT + UI thread posting INPUT); ordering here is what keeps the
        // encrypted stream valid.
        private val io: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "remote-out") }
        private fun sendFrame(type: Int, payload: ByteArray, flags: Int, what: String) {
            try {
                // Before the socket is open, frames are silently discarded.
                val w = out ?: return
                val ch = channel
                w.write(if (ch != null) buildFrame(type, ch.seal(payload), flags or Msg.FLAG_ENCRYPTED)
                        else buildFrame(type, payload, flags))
                w.flush()
            } catch (e: Exception) {
                FileLog.log("send $what failed: ${e.javaClass.simpleName} ${e.message ?: ""}")
            }
        }
        private var decoder: Decoder? = null
        private var surface: Surface? = initialSurface
        private val decoderLock = Any()
        private var audio: AudioPlayer? = null
        // Second TCP link dedicated to audio.
        private var auxSocket: Socket? = null

        fun stop() {
            running = false
            // Frames still queued are dropped and not sent.
            io.shutdownNow()
            // Closing the socket makes the blocked reader.read() on the connection thread throw.
            // runBlocking then unwinds through its finally block.
            runCatching { socket?.close() }
            runCatching { auxSocket?.close() }
            synchronized(decoderLock) { decoder?.release(); decoder = null }
        }

        fun setSurface(s: Surface?) {
            // A decoder is bound to its surface, so it is released on any change. A new one is
            // only built by the next STREAM_START.
            synchronized(decoderLock) { decoder?.release(); decoder = null; surface = s }
            // Re-send the hello whenever the surface (re)appears: the connection
            // can authenticate before the video surface exists.
            if (s != null && channel != null) sendInfoHello()
        }

        // Goes through this client's io queue so it can't interleave with
        // other outbound frames.
        fun sendInput(payload: ByteArray) = post(Msg.INPUT, payload, 0, "INPUT")

        @Volatile private var wasConnected = false

        /** Returns true if the channel came up and the device is paired.
         *  An exception ends the attempt and reports whether the channel had
         *  come up, so the caller moves on to the next address or retries. */
        fun runBlocking(): Boolean {
            try {
                return connectAndServe()
            } catch (e: Exception) {
                if (running) FileLog.log("disconnected: ${e.javaClass.simpleName} ${e.message ?: ""}")
                // Returning wasConnected rather than false means a link that authenticated and
                // later dropped still counts as a success. The caller then promotes this address
                // and resets the backoff to 0.5s.
                return wasConnected
            } finally {
                // Runs on every exit path, so listeners always see the picture end when the link
                // goes.
                Session.onStreamActive?.invoke(false)
                statsThread?.interrupt()
                synchronized(decoderLock) { decoder?.release(); decoder = null }
                // The aux link ends with the main one, so it neither lives on nor plays audio.
                running = false; runCatching { auxSocket?.close() }
                synchronized(this) { audio?.release(); audio = null }; runCatching { socket?.close() }; io.shutdownNow()
            }
        }

        private fun connectAndServe(): Boolean {
            // A 2500 ms connect timeout bounds how long one unreachable address can stall the
            // walk. Nagle is off so small input frames go out at once. Inside apply a bare port
            // would be the unconnected socket's own (0).
            val s = Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(host, this@Client.port), 2500) }
            socket = s; out = s.getOutputStream()
            FileLog.log("connected to $host:$port")
            val reader = FrameReader(s.getInputStream().buffered(65536))

            // HOST_CHALLENGE
            val ch = reader.read()
            if (ch.type != Msg.CHALLENGE) error("expected CHALLENGE")
            val cj = JSONObject(String(ch.payload, Charsets.UTF_8))
            val hostNonce = Base64.decode(cj.getString("nonce"), Base64.DEFAULT)
            val hostName = cj.optString("host")

            // A fresh 16-byte nonce is used per attempt. Both nonces feed the MAC and the channel
            // keys, so each connection gets its own session.
            val ourNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }

            // Pair mode when a pairing payload was given, otherwise authenticate
            // with the stored device key.
            val stored = Store.paired(app)
            val authReply = JSONObject().put("nonce", Base64.encodeToString(ourNonce, Base64.NO_WRAP))
            val authKey: ByteArray
            if (pairWith != null) {
                // Returning false here leaves wasConnected false. The attempt counts as a failure
                // and the next address is tried.
                if (!cj.optBoolean("pairing")) {
                    onLog?.invoke("E_NOT_PAIRING")
                    FileLog.log("pair refused: PC not in pairing mode")
                    return false
                }
                authKey = pairWith.secret
                authReply.put("mode", "pair")
                authReply.put("mac", Base64.encodeToString(
                    SecureChannel.mac(authKey, hostNonce, ourNonce, "pair"), Base64.NO_WRAP))
            } else {
                if (stored == null) return false
                authKey = stored.deviceKey
                authReply.put("mode", "auth").put("device_id", stored.deviceId)
                authReply.put("mac", Base64.encodeToString(
                    SecureChannel.mac(authKey, hostNonce, ourNonce, "auth"), Base64.NO_WRAP))
            }
            // rawSend writes the frame as given and never consults channel. The auth reply
            // therefore goes out plain even though channel is assigned on the next line. Every
            // later post() queues behind it on the same single thread.
            rawSend(buildFrame(Msg.HELLO, authReply.toString().toByteArray(), Msg.FLAG_JSON))
            channel = SecureChannel(authKey, hostNonce, ourNonce)

            // Stored-key auth needs no further step. A pairing attempt only counts once a type-3
            // confirmation has arrived.
            var confirmed = pairWith == null
            statsTicker()

            while (running) {
                val f = reader.read()
                // Once the channel is set up every inbound frame must be sealed.
                if (!f.isEncrypted) { FileLog.log("dropped unsealed frame (type ${f.type})"); continue }
                // A frame that fails to open throws, which ends this connection instead of
                // skipping the frame.
                f.payload = channel!!.open(f.payload) ?: error("decrypt failed")
                when (f.type) {
                    Msg.HELLO_ACK -> { // channel accepted
                        FileLog.log("channel up (${if (pairWith != null) "pairing" else "auth"})")
                        wasConnected = true
                        sendInfoHello()
                        if (pairWith != null) {
                            setState(State.WAITING_CONFIRM)
                        } else {
                            RemoteService.start(app)
                            setState(State.CONNECTED)
                            // Aux is started here only for stored-key auth. After pairing it
                            // starts once the device key arrives, in the type-3 branch.
                            if (stored != null) startAux(stored.deviceId, stored.deviceKey)
                        }
                    }
                    Msg.PAIRED -> { // pairing confirmed
                        val j = JSONObject(String(f.payload, Charsets.UTF_8))
                        val deviceKey = Base64.decode(j.getString("device_key"), Base64.DEFAULT)
                        // Keep every address the PC can be reached at, the one
                        // that answered first.
                        val ips = (listOf(host) + (pairWith?.ips ?: listOf()).filterNot { it == host })
                        Store.savePaired(app, PairedHost(
                            j.optString("host", hostName), j.optString("name", pendingName),
                            j.getString("device_id"), deviceKey,
                            ips, port))
                        confirmed = true
                        FileLog.log("paired with ${j.optString("name")}")
                        RemoteService.start(app)
                        setState(State.CONNECTED)
                        startAux(j.getString("device_id"), deviceKey)
                    }
                    Msg.STREAM_START -> {
                        onStreamStart(JSONObject(String(f.payload, Charsets.UTF_8)))
                        Session.onStreamActive?.invoke(true)
                    }
                    Msg.STREAM_STOP -> {
                        val r = JSONObject(String(f.payload, Charsets.UTF_8)).optString("reason")
                        FileLog.log("stream stopped: $r")
                        // Video frames arriving after this are discarded until the next
                        // STREAM_START creates a decoder.
                        synchronized(decoderLock) { decoder?.release(); decoder = null }
                        synchronized(this) { audio?.release(); audio = null }
                        Session.onStreamActive?.invoke(false)
                    }
                    Msg.VIDEO -> onVideo(f)
                    Msg.AUDIO -> onAudio(f)
                    // The ping payload is echoed back unchanged.
                    Msg.PING -> post(Msg.PONG, f.payload, 0, "PONG")
                    Msg.STATUS -> {
                        val code = JSONObject(String(f.payload, Charsets.UTF_8)).optString("code")
                        FileLog.log("status: $code")
                        onLog?.invoke(code)
                        // The host no longer acknowledges our stored key: drop it.
                        if (code == "E_REVOKED") { Store.forget(app); disconnect() }
                    }
                }
            }
            // A pairing link that closes before confirmation returns false, so connectOnce moves
            // on to the next address.
            return wasConnected && confirmed
        }

        // Unencrypted send through the io queue, used for the auth reply.
        private fun rawSend(frame: ByteArray) {
            io.execute {
                try { out?.write(frame); out?.flush() } catch (e: Exception) { FileLog.log("send failed: ${e.javaClass.simpleName}") }
            }
        }

        // Device info for the host, queued behind anything already sent.
        private fun sendInfoHello() = post(Msg.HELLO, Hello.payload(app).toString().toByteArray(), Msg.FLAG_JSON, "HELLO")

        private fun post(type: Int, payload: ByteArray, flags: Int, what: String) {
            // After stop(), outbound frames are dropped instead of queued.
            if (!running) return
            io.execute { sendFrame(type, payload, flags, what) }
        }

        private fun onStreamStart(j: JSONObject) {
            // HEVC and 30 fps are assumed when the host omits them.
            val codec = j.optString("codec", "video/hevc")
            val w = j.optInt("width"); val h = j.optInt("height")
            val csd = Base64.decode(j.optString("csd"), Base64.DEFAULT)
            // This sets Session.avBaseMs, which disconnect() resets to 0.
            avBaseMs = j.optLong("av_base_ms", 0L)
            FileLog.log("STREAM_START $codec ${w}x$h @ ${j.optInt("fps")}fps · ${j.optString("sbs")}-SBS · av_base=${avBaseMs}ms")
            // Without a Surface there is nothing to decode into yet.
            synchronized(decoderLock) {
                val surf = surface
                // This returns from onStreamStart, not just the lock. No decoder exists until a
                // later STREAM_START finds a surface.
                if (surf == null) { FileLog.log("no surface yet — waiting"); return }
                decoder?.release()
                decoder = Decoder(codec, w, h, j.optInt("fps", 30), csd, surf,
                                  { echoUs, ms -> lastEchoUs = echoUs; lastDecodeMs = ms }, { FileLog.log(it) })
            }
        }

        // Decode timing, read by the stats ticker for the STAT echo.
        private var lastDecodeMs = 0.0
        private var lastEchoUs = 0L
        private var frames = 0; private var bytes = 0

        /**
         * Open + run the aux link: connect, answer the host's challenge with our
         * device_id and a MAC over the stored key, then pump audio frames while
         * running. Any failure leaves audio on the main link.
         */
        private fun startAux(deviceId: String, key: ByteArray) {
            // Only one aux link is kept per client.
            if (auxSocket != null) return
            Thread { runAux(deviceId, key) }.apply { isDaemon = true; name = "remote-aux" }.start()
        }

        private fun runAux(deviceId: String, key: ByteArray) {
            val s = Socket()
            try {
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host, port), 2500)
                auxSocket = s
                val w = s.getOutputStream()
                val reader = FrameReader(s.getInputStream().buffered(16 * 1024))

                // HOST_CHALLENGE — same handshake shape as the main link.
                val ch = reader.read()
                if (ch.type != Msg.CHALLENGE) { FileLog.log("aux: host offered no challenge (type ${ch.type}) — audio stays on the main link"); return }
                val cj = JSONObject(String(ch.payload, Charsets.UTF_8))
                val hostNonce = Base64.decode(cj.getString("nonce"), Base64.DEFAULT)
                val ourNonce = ByteArray(16).also { SecureRandom().nextBytes(it) }
                val reply = JSONObject().put("mode", "aux").put("device_id", deviceId)
                    .put("nonce", Base64.encodeToString(ourNonce, Base64.NO_WRAP))
                    .put("mac", Base64.encodeToString(SecureChannel.mac(key, hostNonce, ourNonce, "aux"), Base64.NO_WRAP))
                w.write(buildFrame(Msg.HELLO, reply.toString().toByteArray(), Msg.FLAG_JSON))
                w.flush()
                val channel = SecureChannel(key, hostNonce, ourNonce)

                val result = reader.read()
                // The aux link is accepted only if the reply is type 2, sealed, and opens with the
                // derived channel.
                if (result.type != Msg.HELLO_ACK || !result.isEncrypted || channel.open(result.payload) == null) {
                    FileLog.log("aux: rejected (type ${result.type}) — audio stays on the main link"); return
                }
                FileLog.log("aux audio link up")

                // Audio-only: every other frame type on this link is ignored.
                while (running) {
                    val f = reader.read()
                    if (!f.isEncrypted) continue
                    f.payload = channel.open(f.payload) ?: error("aux decrypt failed")
                    if (f.type == Msg.AUDIO) onAudio(f)
                }
            } catch (e: Exception) {
                // Soft failure: the main link's audio keeps playing.
                if (running) FileLog.log("aux audio link down: ${e.javaClass.simpleName} ${e.message ?: ""}")
            } finally {
                runCatching { s.close() }
                auxSocket = null
            }
        }

        // Synchronized: the main and the aux link's threads both deliver audio, and a stream stop
        // or the link's end releases the player.
        @Synchronized private fun onAudio(f: Frame) {
            // The payload must be longer than its 8-byte pts header; a header-only frame is
            // dropped.
            if (f.payload.size <= 8) return
            // Once the link has ended no player is made, since none would release it.
            if (audio == null && running) {
                // On init failure this frame is dropped, and the next audio frame tries again.
                audio = runCatching { AudioPlayer { FileLog.log(it) } }.getOrElse { FileLog.log("audio init failed: ${it.message}"); return }
            }
            // 8-byte little-endian header, then the audio data.
            val pts = ByteBuffer.wrap(f.payload, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
            audio?.submit(f.payload.copyOfRange(8, f.payload.size), pts)
        }

        private fun onVideo(f: Frame) {
            if (f.payload.size <= 8) return
            val pts = ByteBuffer.wrap(f.payload, 0, 8).order(ByteOrder.LITTLE_ENDIAN).long
            val au = f.payload.copyOfRange(8, f.payload.size)
            // The byte count includes the 8-byte header of each frame.
            synchronized(decoderLock) { frames++; bytes += f.payload.size; decoder?.submit(au, pts, f.seq) }
        }

        private var statsThread: Thread? = null
        private fun statsTicker() {
            statsThread = thread(name = "remote-stats") {
                while (running) {
                    try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
                    // Under the lock that onVideo counts under, so no frame is lost to the reset.
                    synchronized(decoderLock) {
                        // The counters cover the last second. For example, 1,250,000 bytes gives
                        // 10.0 Mbps, and frames is already per-second.
                        val mbps = bytes * 8 / 1e6
                        Session.onStats?.invoke("recv=${frames}fps  ${"%.1f".format(mbps)}Mbps  decode=${"%.1f".format(lastDecodeMs)}ms  drop=${decoder?.dropped ?: 0}")
                        // STAT echo back to the host.
                        post(Msg.STAT, JSONObject()
                            .put("echo_us", lastEchoUs).put("decode_ms", lastDecodeMs)
                            .put("fps", frames).put("dropped", decoder?.dropped ?: 0).toString().toByteArray(),
                            Msg.FLAG_JSON, "STAT")
                        // Reset after each report so every tick covers one second.
                        frames = 0; bytes = 0
                    }
                }
            }
        }
    }
}
