package com.evdadex.remote

/** a host this device has paired with, with the device credentials used to reconnect */
data class PairedHost(val hostId: String, val name: String, val deviceId: String, val deviceKey: ByteArray, val ips: List<String>, val port: Int)
