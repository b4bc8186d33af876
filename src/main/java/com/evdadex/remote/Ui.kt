/*
 * Holds the app's colour palette and builds styled views from it: dp turns density-independent
 * sizes into pixels, and cardBg, fieldBg and pillButton use it to size corners, strokes and
 * padding for the current screen.
 */
package com.evdadex.remote

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.TextView

/** The Evdadex palette + component factories. */
object Ui {
    val bg = Color.rgb(0x12, 0x0D, 0x1B)
    val bgDeep = Color.rgb(0x0B, 0x08, 0x12)
    val card = Color.rgb(0x1D, 0x17, 0x2D)
    val cardBorder = Color.argb(82, 0x73, 0x54, 0xB8)
    val purple = Color.rgb(0x9E, 0x70, 0xFA)
    val gold = Color.rgb(0xE6, 0xB8, 0x59)
    val textDim = Color.argb(140, 255, 255, 255)
    val text = Color.argb(235, 255, 255, 255)

    /**
     * Scales by the display density, so 14 dp on a density-2.0 screen yields 28f pixels.
     */
    fun dp(c: Context, v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, c.resources.displayMetrics)

    fun cardBg(c: Context, corner: Float = 14f) = GradientDrawable().apply {
        setColor(card)
        cornerRadius = dp(c, corner)
        // Truncating the width can reach 0 on low-density screens (1 dp at density 0.75 gives
        // 0.75, then 0), so the minimum of 1 keeps the border visible.
        setStroke(dp(c, 1f).toInt().coerceAtLeast(1), cardBorder)
    }

    fun fieldBg(c: Context) = GradientDrawable().apply {
        setColor(Color.argb(160, 0x0B, 0x08, 0x12))
        cornerRadius = dp(c, 9f)
        setStroke(dp(c, 1f).toInt().coerceAtLeast(1), cardBorder)
    }

    fun pillButton(c: Context, label: String, primary: Boolean, onTap: () -> Unit): TextView =
        TextView(c).apply {
            text = label
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = 13f
            // Black text pairs with the gold fill set below for primary buttons; others get the
            // light palette text over a translucent fill with a border.
            setTextColor(if (primary) Color.BLACK else Ui.text)
            setPadding(dp(c, 14f).toInt(), dp(c, 8f).toInt(),
                dp(c, 14f).toInt(), dp(c, 8f).toInt())
            background = GradientDrawable().apply {
                cornerRadius = dp(c, 10f)
                if (primary) {
                    setColor(gold)
                } else {
                    setColor(Color.argb(60, 0x1D, 0x17, 0x2D))
                    setStroke(dp(c, 1f).toInt().coerceAtLeast(1),
                        Color.argb(150, 0x73, 0x54, 0xB8))
                }
            }
            isClickable = true
            // Haptic feedback is triggered before onTap runs, so it comes ahead of any work the
            // callback does.
            setOnClickListener { performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK); onTap() }
        }
}
