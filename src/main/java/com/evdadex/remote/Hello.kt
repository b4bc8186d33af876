/*
 * Builds a JSON object that describes the device, every display with its active and supported
 * modes, and the AVC and HEVC decoders. Displays in the presentation category are labelled
 * external and all others internal. The device block also carries the value from Store.installId.
 */
package com.evdadex.remote

import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/** Builds the hello payload describing the device, its displays and video decoders. */
object Hello {
    fun payload(c: Context): JSONObject {
        val dm = c.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        // The ids of presentation-category displays, collected so the loop below can label each
        // display by membership.
        val presentation = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
            .map { it.displayId }.toSet()

        val displays = JSONArray()
        for (d in dm.displays) {
            // w, h and refresh describe the current mode, and modes lists every supported mode,
            // including sizes repeated at other refresh rates.
            val active = d.mode
            val modes = JSONArray()
            for (m in d.supportedModes) {
                modes.put(JSONObject()
                    .put("w", m.physicalWidth)
                    .put("h", m.physicalHeight)
                    .put("refresh", m.refreshRate))
            }
            displays.put(JSONObject()
                .put("id", d.displayId)
                .put("kind", if (d.displayId in presentation) "external" else "internal")
                .put("name", d.name)
                .put("w", active.physicalWidth)
                .put("h", active.physicalHeight)
                .put("refresh", active.refreshRate)
                .put("modes", modes))
        }

        val codecs = JSONArray()
        for (ci in MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos) {
            // Only decoders are listed. A codec that handles both AVC and HEVC yields one entry
            // per type.
            if (ci.isEncoder) continue
            for (mime in ci.supportedTypes) {
                if (mime != MediaFormat.MIMETYPE_VIDEO_AVC && mime != MediaFormat.MIMETYPE_VIDEO_HEVC) continue
                // A type whose capability query throws, or that has no video capabilities, is
                // skipped instead of failing the whole payload.
                val caps = runCatching { ci.getCapabilitiesForType(mime) }.getOrNull() ?: continue
                val v = caps.videoCapabilities ?: continue
                // max_w and max_h are the upper bounds of the width and height ranges taken
                // separately, so the pair need not be supported together.
                codecs.put(JSONObject()
                    .put("name", ci.name)
                    .put("mime", mime)
                    .put("hw", ci.isHardwareAccelerated)
                    .put("max_w", v.supportedWidths.upper)
                    .put("max_h", v.supportedHeights.upper))
            }
        }

        return JSONObject()
            .put("proto", 1)
            .put("app", "remote-1.0.0")
            .put("device", JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("os_release", Build.VERSION.RELEASE)
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("inst", Store.installId(c)))
            .put("displays", displays)
            .put("codecs", codecs)
    }
}
