package com.evdadex.remote

/** pairing data (shared secret, host addresses and port) for a pairing not yet completed */
data class PendingPair(val secret: ByteArray, val ips: List<String>, val port: Int)
