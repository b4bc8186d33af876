package com.evdadex.remote

import android.graphics.Bitmap
import android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
import android.media.MediaFormat
import android.os.Looper
import android.view.Display
import android.view.View
import com.evdadex.remote.stubs.PcStandIn
import com.evdadex.remote.stubs.ReportStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * The start (`mvn -B test -Dtest=StartApp`): Robolectric plays a phone with video glasses, the
 * PC stand-in waits for pairing on 127.0.0.1, and the app is launched as its launcher would.
 * The phone's window and the glasses are saved as PNGs under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val pc = PcStandIn(pin = (100000..999999).random().toString())
        println("PC stand-in at 127.0.0.1:${pc.port}, pairing PIN ${pc.pin}")
        val reports = ReportStandIn()
        Store.setReportUrl(RuntimeEnvironment.getApplication(), reports.url)
        // What a phone with glasses has: a presentation display and an HEVC decoder.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL)
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.hevc.decoder")
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 3840, 2160))
                .setColorFormats(intArrayOf(COLOR_FormatSurface)).build()).build())
        ShadowMediaCodec.addDecoder("video/hevc", ShadowMediaCodec.CodecConfig(1 shl 16, 1 shl 16) { i, o -> o.put(i) })

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        save(activity.window.decorView, "phone.png")
        ShadowDialog.getShownDialogs().filterIsInstance<GlassesPresentation>().forEach { save(it.window!!.decorView, "glasses.png") }
        pc.close(); reports.stop()
    }

    private fun save(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(b))
        val f = File("target/screens", name).apply { parentFile.mkdirs() }
        f.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${f.path} (${v.width}x${v.height})")
    }
}
