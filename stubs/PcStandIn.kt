/*
 * Stands in for the PC host program, which can't be had here; it speaks the app's wire protocol.
 * Listens on 127.0.0.1 (port 0 takes any; [port] is the real one), challenges each
 * link, checks the MAC, seals every later frame, and keeps (and prints) what the app sends.
 */
package com.evdadex.remote.stubs

import com.evdadex.remote.FrameReader
import com.evdadex.remote.Msg
import com.evdadex.remote.SecureChannel
import com.evdadex.remote.buildFrame
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONObject

class PcStandIn(
    port: Int = 0, val hostId: String = "pc-standin", val name: String = "Stand-in PC",
    @Volatile var pin: String = "123456", @Volatile var pairing: Boolean = true,
) : AutoCloseable {
    private val server = ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    /** Issued device keys by device id. */
    val devices = ConcurrentHashMap<String, ByteArray>()
    val hellos = CopyOnWriteArrayList<JSONObject>()
    /** INPUT events, readable: "move 3,-2", "click", "text hi", "key enter", "recenter". */
    val inputs = CopyOnWriteArrayList<String>()
    val stats = CopyOnWriteArrayList<JSONObject>()
    val pongs = CopyOnWriteArrayList<ByteArray>()
    /** Mode of every accepted link in order: "pair", "auth" or "aux". */
    val modes = CopyOnWriteArrayList<String>()
    /** False holds the PAIRED reply, as a PC whose user has not confirmed yet. */
    @Volatile var confirms = true

    private class Link(val socket: Socket, val channel: SecureChannel, val mode: String, @Volatile var device: String?)
    private val links = CopyOnWriteArrayList<Link>()
    @Volatile private var main: Link? = null
    @Volatile private var aux: Link? = null
    private val random = SecureRandom()
    private var seq = 0L; private var fps = 60; private var keyNext = true; private var audioPtsUs = 0L

    /** Live links, main and aux. */
    val linkCount: Int get() = links.size
    /** The current device's aux (audio) link is up. */
    val auxUp: Boolean get() = aux.let { it != null && it.device == main?.device }

    init {
        thread(isDaemon = true, name = "pc-accept") {
            while (true) { val s = runCatching { server.accept() }.getOrNull() ?: break; thread(isDaemon = true) { serve(s) } }
        }
    }

    private fun serve(s: Socket) {
        var link: Link? = null
        try {
            s.tcpNoDelay = true
            val reader = FrameReader(s.getInputStream().buffered())
            val out = s.getOutputStream()
            val hostNonce = bytes(16); val pairingNow = pairing
            out.write(buildFrame(Msg.CHALLENGE, JSONObject().put("nonce", b64(hostNonce)).put("host", hostId)
                .put("pairing", pairingNow).toString().toByteArray(), Msg.FLAG_JSON)); out.flush()
            val r = reader.read()
            if (r.type != 1) return log("no auth reply (type ${r.type})")
            val j = JSONObject(String(r.payload))
            val mode = j.optString("mode"); val id = j.optString("device_id").ifEmpty { null }
            val key = when (mode) {
                "pair" -> pin.toByteArray().takeIf { pairingNow }
                "auth", "aux" -> id?.let { devices[it] }
                else -> null
            } ?: return log("refused $mode link (device $id, pairing $pairingNow)")
            val ourNonce = d64(j.getString("nonce"))
            if (!MessageDigest.isEqual(d64(j.getString("mac")),
                    SecureChannel.mac(key, hostNonce, ourNonce, mode))) return log("bad MAC on $mode link")
            val l = Link(s, SecureChannel(key, hostNonce, ourNonce), mode, id)
            link = l; links += l; modes += mode
            if (mode == "aux") aux = l else main = l
            log("$mode link up (device $id)")
            send(l, Msg.HELLO_ACK, json("host", hostId))
            while (true) {
                val f = reader.read()
                val p = (if (f.isEncrypted) l.channel.open(f.payload) else null)
                    ?: return log("frame type ${f.type} not sealed for this link")
                when (f.type) {
                    Msg.HELLO -> {
                        val h = JSONObject(String(p)); hellos += h
                        log("HELLO ${h.optJSONObject("device")}")
                        if (mode == "pair" && l.device == null && confirms) issueKey(l)
                    }
                    Msg.INPUT -> input(p).let { inputs += it; log("INPUT $it") }
                    Msg.STAT -> JSONObject(String(p)).let { stats += it; log("STAT $it") }
                    Msg.PONG -> { pongs += p; log("PONG ${p.size} bytes") }
                    else -> log("ignored type ${f.type}")
                }
            }
        } catch (e: Exception) {
            if (link != null) log("${link.mode} link closed: ${e.javaClass.simpleName}")
        } finally {
            runCatching { s.close() }
            link?.let { links -= it; if (main === it) main = null; if (aux === it) aux = null }
        }
    }

    /** The PC's user confirmed: issue a device key; this link is now the device's main link. */
    private fun issueKey(l: Link) {
        val id = "dev-" + bytes(6).joinToString("") { "%02x".format(it) }; val key = bytes(32)
        devices[id] = key; l.device = id
        send(l, Msg.PAIRED, JSONObject().put("device_id", id).put("device_key", b64(key))
            .put("host", hostId).put("name", name))
    }

    fun startStream(codec: String = "video/hevc", width: Int = 1920, height: Int = 1080, fps: Int = 60,
                    avBaseMs: Long = 0) {
        this.fps = fps; keyNext = true
        val csd = byteArrayOf(0, 0, 0, 1, 0x40, 1, 0x0c, 1) + bytes(16)
        sendMain(Msg.STREAM_START, JSONObject().put("codec", codec).put("width", width).put("height", height)
            .put("fps", fps).put("csd", b64(csd)).put("sbs", "full").put("av_base_ms", avBaseMs))
    }

    /** VIDEO frames of [size] bytes (start code, noise); the first after STREAM_START is a keyframe. */
    fun sendVideo(frames: Int, size: Int = 2000) = repeat(frames) {
        val n = ++seq
        val data = byteArrayOf(0, 0, 0, 1) + bytes(size - 4)
        main?.let { send(it, Msg.VIDEO, le8(n * 1_000_000 / fps) + data, if (keyNext) Msg.FLAG_KEYFRAME else 0, n) }
        keyNext = false
    }

    /** [ms] of a 440 Hz sine as 10 ms AUDIO frames; returns the link used, "aux" or "main". */
    fun sendAudio(ms: Int = 100): String {
        val m = main; val a = aux?.takeIf { auxUp }
        repeat(ms / 10) {
            val pcm = ByteBuffer.allocate(1920).order(ByteOrder.LITTLE_ENDIAN)
            repeat(480) { i -> (8000 * sin(2 * Math.PI * 440 * (audioPtsUs / 1e6 + i / 48e3))).toInt().toShort().let { pcm.putShort(it).putShort(it) } }
            (a ?: m)?.let { send(it, Msg.AUDIO, le8(audioPtsUs) + pcm.array(), 0) }
            audioPtsUs += 10_000
        }
        return if (a != null) "aux" else "main"
    }

    fun stopStream(reason: String = "stopped") = sendMain(Msg.STREAM_STOP, json("reason", reason))
    fun ping(payload: ByteArray) { main?.let { send(it, Msg.PING, payload, 0) } }
    fun status(code: String) = sendMain(Msg.STATUS, json("code", code))

    /** Forgets the current device and tells the app its key is revoked. */
    fun revoke() { main?.device?.let { devices.remove(it) }; status("E_REVOKED") }

    /** Closes the current links; the server keeps listening. */
    fun dropLink() = links.forEach { runCatching { it.socket.close() } }

    /** Closes the main link alone, as a network error on it does; the aux link stays open. */
    fun dropMain() { main?.let { runCatching { it.socket.close() } } }

    override fun close() { runCatching { server.close() }; dropLink() }

    private fun sendMain(type: Int, j: JSONObject) { main?.let { send(it, type, j) } }
    private fun send(l: Link, type: Int, j: JSONObject) = send(l, type, j.toString().toByteArray(), Msg.FLAG_JSON)
    private fun send(l: Link, type: Int, payload: ByteArray, flags: Int, seq: Long = 0) {
        try {
            val frame = buildFrame(type, l.channel.seal(payload), flags or Msg.FLAG_ENCRYPTED, seq)
            synchronized(l) { l.socket.getOutputStream().apply { write(frame); flush() } }
        } catch (e: Exception) { log("send type $type failed: ${e.javaClass.simpleName}") }
    }

    private fun input(p: ByteArray): String = when (p.firstOrNull()?.toInt()) {
        1 -> if (p.size < 5) "move ?" else ByteBuffer.wrap(p, 1, 4).order(ByteOrder.LITTLE_ENDIAN).let { "move ${it.short},${it.short}" }
        2 -> "click"
        3 -> "text " + String(p, 1, p.size - 1, Charsets.UTF_8)
        4 -> when (p.getOrNull(1)?.toInt()) { 1 -> "key enter"; 2 -> "key backspace"; else -> "key ?" }
        5 -> "recenter"
        else -> "unknown (${p.size} bytes)"
    }

    private fun bytes(n: Int) = ByteArray(n).also { random.nextBytes(it) }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun d64(s: String) = Base64.getDecoder().decode(s)
    private fun json(k: String, v: String) = JSONObject().put(k, v)
    private fun le8(v: Long) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array()
    private fun log(msg: String) = println("pc: $msg")
}
