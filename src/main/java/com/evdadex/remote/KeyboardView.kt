/*
 * Builds an on-screen keyboard as a vertical stack of rows of weighted TextView keys, and
 * recreates every key whenever the shift or language state changes. Character keys and the space
 * key pass their text to onText, while Enter and Backspace pass codes 1 and 2 to onSpecial. A drag
 * handle at the top reports each requested height through onResizeTo and the end of a drag through
 * onResizeEnd, but it never resizes the view itself. Shift is one-shot: it is cleared after the
 * next character key or when the language is toggled.
 */
package com.evdadex.remote

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * On-screen keyboard with English and Thai layouts. Character keys report
 * their text through [onText]; Enter and Backspace go through [onSpecial].
 */
class KeyboardView(context: Context) : LinearLayout(context) {
    var onText: ((String) -> Unit)? = null

    /** special key codes: 1 = Enter, 2 = Backspace */
    var onSpecial: ((Int) -> Unit)? = null

    /** fires after dragging the handle ends */
    var onResizeEnd: (() -> Unit)? = null

    /** fires on every move of the drag handle with the requested height in px */
    var onResizeTo: ((Int) -> Unit)? = null

    /**
     * Shift and language flags select one of the four row sets in rebuild; changing either one
     * only takes effect once rebuild runs.
     */
    private var shifted = false
    private var thai = false

    /**
     * Each row is a space-separated label string that is split when the keys are built, so no
     * label can contain a space; space is its own key on the bottom row.
     */
    private val engRows = listOf("1 2 3 4 5 6 7 8 9 0", "q w e r t y u i o p", "a s d f g h j k l", "z x c v b n m")
    private val engShiftRows = listOf("! @ # $ % ^ & * ( )", "Q W E R T Y U I O P", "A S D F G H J K L", "Z X C V B N M")

    /**
     * The Thai rows have 12, 12, 11 and 10 keys, against 10, 10, 9 and 7 in English, so with equal
     * weights the Thai keys come out narrower.
     */
    private val thaiRows = listOf(
        "ๅ / _ ภ ถ ุ ึ ค ต จ ข ช",
        "ๆ ไ ำ พ ะ ั ี ร น ย บ ล",
        "ฟ ห ก ด เ ้ ่ า ส ว ง",
        "ผ ป แ อ ิ ื ท ม ใ ฝ",
    )
    private val thaiShiftRows = listOf(
        "+ ๑ ๒ ๓ ๔ ู ฿ ๕ ๖ ๗ ๘ ๙",
        "๐ \" ฎ ฑ ธ ํ ๊ ณ ฯ ญ ฐ ,",
        "ฤ ฆ ฏ โ ฌ ็ ๋ ษ ศ ซ .",
        "( ) ฉ ฮ ฺ ์ ? ฒ ฬ ฦ",
    )

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.argb(242, 16, 12, 26))
        setPadding(dp(4), dp(4), dp(4), dp(6))
        rebuild()
    }

    /**
     * The callbacks are read when a key is clicked, not when it is built, so they can be assigned
     * after construction without a rebuild.
     */
    private fun rebuild() {
        removeAllViews()
        addView(dragHandle(), LayoutParams(LayoutParams.MATCH_PARENT, dp(18)))

        val rows = if (thai) if (shifted) thaiShiftRows else thaiRows
                   else       if (shifted) engShiftRows else engRows
        rows.forEachIndexed { i, row ->
            val line = LinearLayout(context).apply { orientation = HORIZONTAL }
            // Only the last row gets Shift on its left and Backspace on its right, each at weight
            // 1.4; while shifted, the Shift label gains a combining underline.
            if (i == rows.lastIndex) line.addView(
                specialKey(if (shifted) "⇧̲" else "⇧", 1.4f) { shifted = !shifted; rebuild() })
            row.split(" ").forEach { k -> line.addView(charKey(k)) }
            if (i == rows.lastIndex) line.addView(
                specialKey("⌫", 1.4f) { onSpecial?.invoke(2) })
            // Every row has height 0 and weight 1, so the four character rows and the bottom row
            // split the space left under the fixed 18 dp handle equally.
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }

        val bottom = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Toggling the language also drops shift, so each layout opens unshifted.
        bottom.addView(specialKey(if (thai) "ENG" else "ไทย", 1.6f) {
            thai = !thai; shifted = false
            rebuild()
        })
        bottom.addView(charKey(if (thai) "ๆ" else ",", 1f))
        // Space is built as a special key, so typing it leaves shift set and the key gets the
        // special background.
        bottom.addView(specialKey("␣", 4.5f) { onText?.invoke(" ") })
        bottom.addView(charKey(".", 1f))
        bottom.addView(specialKey("⏎", 1.6f) { onSpecial?.invoke(1) })
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    /**
     * A thin visual handle at the sheet's top — drag UP to taller, DOWN to
     * shorter. Uses rawY rather than y: y is relative to the handle, and the
     * handle moves with the sheet every time its height changes.
     */
    private fun dragHandle(): View = object : View(context) {
        private val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 255, 255, 255) }
        override fun onDraw(c: Canvas) {
            val w = dp(44).toFloat(); val h = dp(4).toFloat()
            val x = (width - w) / 2f; val y = (height - h) / 2f
            c.drawRoundRect(x, y, x + w, y + h, h / 2f, h / 2f, pill)
        }
    }.also { v ->
        var startRawY = 0f; var startH = 0
        // Height here is the whole keyboard's, not the handle's; for example, starting at 600 px
        // and dragging up by 30 px requests 630, and dragging down requests less.
        v.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startRawY = e.rawY; startH = height }
                MotionEvent.ACTION_MOVE -> onResizeTo?.invoke((startH + (startRawY - e.rawY)).toInt())
                // Any other action returns false so it is not consumed; DOWN, MOVE, UP and CANCEL
                // all return true.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> onResizeEnd?.invoke()
                else -> return@setOnTouchListener false
            }
            true
        }
    }

    /**
     * After the text is sent, an active shift is cleared and the keys are rebuilt with the
     * unshifted labels.
     */
    private fun charKey(k: String, weight: Float = 1f) = key(k, weight, special = false) {
        onText?.invoke(k); if (shifted) { shifted = false; rebuild() }
    }

    private fun specialKey(label: String, weight: Float, action: () -> Unit) =
        key(label, weight, special = true, action)

    private fun key(label: String, weight: Float, special: Boolean, action: () -> Unit): TextView {
        return TextView(context).apply {
            text = label; gravity = Gravity.CENTER
            setTextColor(Color.WHITE); textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            // Special keys get a lighter fill than character keys so they stand apart.
            setBackgroundColor(Color.rgb(if (special) 52 else 34, if (special) 40 else 27, if (special) 82 else 52))
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, weight).apply { setMargins(dp(2), dp(2), dp(2), dp(2)) }
            isClickable = true
            setOnClickListener { performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP); action() }
        }
    }

    /**
     * The pixel result is truncated toward zero.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
