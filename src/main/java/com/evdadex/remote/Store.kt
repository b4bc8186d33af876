package com.evdadex.remote

import android.content.Context
import android.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** The app's saved settings and the paired host, in SharedPreferences. */
object Store {
    private fun prefs(c: Context) = c.getSharedPreferences("remote", Context.MODE_PRIVATE)

    fun paired(c: Context): PairedHost? {
        val j = JSONObject(prefs(c).getString("paired", null) ?: return null)
        val ips = j.getJSONArray("ips").let { a -> List(a.length()) { a.getString(it) } }
        return PairedHost(j.getString("host"), j.getString("name"), j.getString("device_id"),
            Base64.decode(j.getString("device_key"), Base64.NO_WRAP), ips, j.getInt("port"))
    }

    fun savePaired(c: Context, h: PairedHost) {
        val j = JSONObject().put("host", h.hostId).put("name", h.name).put("device_id", h.deviceId)
            .put("device_key", Base64.encodeToString(h.deviceKey, Base64.NO_WRAP))
            .put("ips", JSONArray(h.ips)).put("port", h.port)
        prefs(c).edit().putString("paired", j.toString()).commit()
    }

    // forget and promoteIP are synchronized, so that a link ending as the host is forgotten can't
    // store it again.
    @Synchronized fun forget(c: Context) { prefs(c).edit().remove("paired").commit() }

    /** The address that answered goes first, so the next connect tries it first. */
    @Synchronized fun promoteIP(c: Context, ip: String) {
        val h = paired(c) ?: return
        savePaired(c, h.copy(ips = listOf(ip) + h.ips.filterNot { it == ip }))
    }

    fun installId(c: Context): String = prefs(c).getString("install_id", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("install_id", it).commit() }

    fun avOffset(c: Context) = prefs(c).getLong("av_offset", 0L)
    fun setAvOffset(c: Context, v: Long) { prefs(c).edit().putLong("av_offset", v).apply() }

    fun eulaAccepted(c: Context) = prefs(c).getBoolean("eula", false)
    fun setEulaAccepted(c: Context) { prefs(c).edit().putBoolean("eula", true).apply() }

    /** Keyboard height in px; 0 until the user has resized it. */
    fun keyboardHeight(c: Context) = prefs(c).getInt("keyboard_h", 0)
    fun setKeyboardHeight(c: Context, px: Int) { prefs(c).edit().putInt("keyboard_h", px).apply() }

    /** "" follows the system, otherwise a language tag such as "en" or "th". */
    fun language(c: Context) = prefs(c).getString("lang", "") ?: ""
    fun setLanguage(c: Context, tag: String) { prefs(c).edit().putString("lang", tag).apply() }

    fun reportUrl(c: Context) = prefs(c).getString("report_url", "https://evdadex.com/api/report")!!
    fun setReportUrl(c: Context, url: String) { prefs(c).edit().putString("report_url", url).apply() }
}
