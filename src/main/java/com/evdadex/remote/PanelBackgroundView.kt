/*
 * Paints the app backdrop in layers, each a full-view rectangle filled with its own shader, topped
 * by a staggered dot grid. The base gradient and the gold glow both depend on the view's size, so
 * all the shaders are rebuilt in onSizeChanged. onDraw only fills rectangles with those prepared
 * paints and places the dots, so it relies on a size change having happened first.
 */
package com.evdadex.remote

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/**
 * The app's painted backdrop: a vertical base gradient, a soft purple radial
 * glow at the top-left, a faint gold one at the bottom-right, and a faint
 * staggered dot grid on top.
 */
class PanelBackgroundView(context: Context) : View(context) {
    private val base = Paint()
    private val glowPurple = Paint()
    private val glowGold = Paint()
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(10, 255, 255, 255) }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        base.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), Ui.bg, Ui.bgDeep, Shader.TileMode.CLAMP)
        val rPurple = Ui.dp(context, 480f)
        glowPurple.shader = RadialGradient(0f, 0f, rPurple,
            Color.argb(36, 0x9E, 0x70, 0xFA), Color.argb(0, 0x9E, 0x70, 0xFA), Shader.TileMode.CLAMP)
        val rGold = Ui.dp(context, 520f)
        // This glow is centred on the bottom-right corner (w, h), which is why it has to be
        // recreated whenever the size changes.
        glowGold.shader = RadialGradient(w.toFloat(), h.toFloat(), rGold,
            Color.argb(15, 0xE6, 0xB8, 0x59), Color.argb(0, 0xE6, 0xB8, 0x59), Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        c.drawRect(0f, 0f, w, h, base)
        c.drawRect(0f, 0f, w, h, glowPurple)
        c.drawRect(0f, 0f, w, h, glowGold)
        val step = Ui.dp(context, 22f)
        val r = Ui.dp(context, 0.75f)
        var y = Ui.dp(context, 5f)
        var row = 0
        while (y < h) {
            // Odd rows start half a step further right so the dots stagger; with a 22 dp step, row
            // 0 starts at 5 dp and row 1 at 16 dp.
            var x = if (row % 2 == 0) Ui.dp(context, 5f) else Ui.dp(context, 5f) + step / 2
            while (x < w) { c.drawCircle(x, y, r, dot); x += step }
            y += step; row++
        }
    }
}
