/*
 * Shows a full-screen window on a second display that holds a SurfaceView for video, an opaque
 * black cover above it, and a pairing overlay on top with one card per half of the panel. The
 * surface is passed to the onSurface callback when it is created and withdrawn with null when it
 * is destroyed. onCreate builds the view tree and the overlay. setHint and setCovered then switch
 * what is visible. refreshStrings rebuilds the overlay, after which setHint must be called again
 * to show it.
 */
package com.evdadex.remote

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen presentation on the glasses display.
 *
 * Video renders via a SurfaceView; system-bar UI is hidden so the mirror fills the screen.
 * Typography and spacing scale with the panel height.
 */
class GlassesPresentation(
    outer: Context,
    display: Display,
    private val onSurface: (Surface?) -> Unit,
) : Presentation(outer, display) {

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    private lateinit var view: SurfaceView
    /**
     * Hint strings are read through this outer context rather than the presentation's own context.
     */
    private val appCtx = outer
    /**
     * Null until onCreate runs, so refreshStrings does nothing before then; buildHint adds the
     * overlay row to it as the last, topmost child.
     */
    private var overlayRoot: FrameLayout? = null
    /** Opaque full-screen blackout over the video. */
    private var cover: View? = null

    /**
     * Does nothing before onCreate because cover is still null. The cover starts visible, so the
     * video stays hidden until this is called with false.
     */
    fun setCovered(b: Boolean) {
        cover?.visibility = if (b) View.VISIBLE else View.GONE
    }

    /** Which pairing hint the overlay shows. */
    enum class Hint { NONE, START, CONNECT }

    /**
     * The two-card row built by buildHint; while it is null, setHint returns without doing
     * anything.
     */
    private var hint: View? = null
    /**
     * Each of these lists holds one view per eye half. buildHint fills them and refreshStrings
     * clears them, so setHint only updates views that are still in the tree.
     */
    private val startLines = mutableListOf<View>()
    private val connectBlocks = mutableListOf<View>()
    /** Status line views, one per eye half. */
    private val statusLabels = mutableListOf<TextView>()
    private val statusDots = mutableListOf<View>()

    /**
     * Shows the chosen hint and updates the status line text and dot color.
     */
    fun setHint(
        h: Hint,
        status: String = "",
        dotColor: Int = Color.rgb(0x5A, 0xD2, 0x78),
    ) {
        val root = hint ?: return
        // NONE hides the whole row. START or CONNECT shows the row plus that block in both halves
        // and hides the other block.
        root.visibility = if (h != Hint.NONE) View.VISIBLE else View.GONE
        startLines.forEach { it.visibility = if (h == Hint.START) View.VISIBLE else View.GONE }
        connectBlocks.forEach { it.visibility = if (h == Hint.CONNECT) View.VISIBLE else View.GONE }
        // Status text and dot color go to both halves alike, and are set even when the hint is
        // NONE.
        statusLabels.forEach { it.text = status }
        // buildHint gives each dot a GradientDrawable background; the as? cast skips any view
        // whose background is something else.
        statusDots.forEach { (it.background as? GradientDrawable)?.setColor(dotColor) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = SurfaceView(context)

        window?.apply {
            // Keep the panel awake and drop the dialog's default dim.
            setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setBackgroundDrawable(ColorDrawable(Color.BLACK))
            // MATCH_PARENT on both axes stretches the window over the whole presentation display.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            // From API 30 the window also stops fitting system windows, so content can lay out
            // under the system bars; older releases rely only on the flags below.
            if (Build.VERSION.SDK_INT >= 30) {
                setDecorFitsSystemWindows(false)
            }
        }
        // These flags hide the status and navigation bars, and the sticky immersive flag hides
        // them again after a transient swipe.
        @Suppress("DEPRECATION")
        view.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(h: SurfaceHolder) {
                Log.i("EvdadexRemote", "presentation surface created")
                onSurface(h.surface)
            }
            // Size and format changes are not forwarded; the consumer keeps the surface it already
            // received.
            override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hh: Int) {}
            // Passing null tells the consumer to stop drawing into the surface before it goes
            // away.
            override fun surfaceDestroyed(h: SurfaceHolder) { Log.i("EvdadexRemote", "presentation surface destroyed"); onSurface(null) }
        })

        // Child order sets the draw order: video at the bottom, the black cover above it, and the
        // hint row, added last by buildHint, on top of both.
        val root = FrameLayout(context).apply {
            addView(view, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
            // A plain View is visible by default, so the presentation opens blacked out.
            cover = View(context).apply {
                setBackgroundColor(Color.BLACK)
            }
            addView(cover, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }
        overlayRoot = root
        // buildHint dereferences overlayRoot, so it must run after the assignment above.
        buildHint()
        setContentView(root)
    }

    /**
     * Rebuilds the hint from the current string resources.
     */
    fun refreshStrings() {
        val root = overlayRoot ?: return
        // The old row is removed and the lists are cleared before rebuilding; otherwise old and
        // new views would both stay in the tree and in the lists. The new row starts hidden, so
        // the shown hint and status are lost until setHint runs again.
        hint?.let(root::removeView)
        startLines.clear()
        connectBlocks.clear()
        statusLabels.clear()
        statusDots.clear()
        buildHint()
    }

    private fun buildHint() {
        // Sizes come from the display's active physical mode rather than the measured window, so
        // the layout is fixed at build time. For a 1080-pixel-high panel, unit is 35.64 px.
        val heightPx = display.mode.physicalHeight
        val widthPx = display.mode.physicalWidth
        // Base spacing unit, proportional to the panel height.
        val unit = heightPx * 0.033f

        fun hintText(size: Float, s: String) = TextView(context).apply {
            text = s
            setTextColor(Ui.text)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
            gravity = Gravity.CENTER
        }

        // Builds a horizontal row with leading text, a bordered pill holding chip, and trailing
        // text only when after is non-null.
        fun chipRow(size: Float, before: String, chip: String, after: String?) = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(hintText(size, before))
            // With size 27.8 the radius is 12.51 px. It sets the pill's corner radius and,
            // truncated to 12 px, its left and right margins.
            val radius = size * 0.45f
            addView(TextView(context).apply {
                text = chip
                setTextColor(Ui.gold)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
                gravity = Gravity.CENTER
                // Padding scales with text size: 27.8 gives 15 px horizontally and 7 px
                // vertically.
                val px = (size * 0.55f).toInt(); val py = (size * 0.28f).toInt()
                setPadding(px, py, px, py)
                background = GradientDrawable().apply {
                    setColor(Color.argb(38, 230, 184, 89))
                    cornerRadius = radius
                    // The stroke is at least 2 px; 27.8 * 0.06 = 1.668 truncates to 1 and is
                    // raised to 2.
                    setStroke((size * 0.06f).toInt().coerceAtLeast(2), Color.argb(210, 230, 184, 89))
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val m = radius.toInt(); leftMargin = m; rightMargin = m
            })
            if (after != null) addView(hintText(size, after))
        }

        // One card per eye half, each centred in its half.
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // The row starts hidden until setHint picks a hint.
            visibility = View.GONE
        }
        // Both halves are built the same way, so each list gets exactly two entries per build,
        // left half first.
        repeat(2) {
            val cell = FrameLayout(context)
            val radius = unit * 0.9f
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                val cx = (unit * 1.8f).toInt(); val cy = (unit * 1.2f).toInt()
                setPadding(cx, cy, cx, cy)
                background = GradientDrawable().apply {
                    setColors(intArrayOf(Color.argb(245, 29, 23, 45), Color.argb(245, 16, 12, 26)))
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM
                    cornerRadius = radius
                    setStroke((unit * 0.07f).toInt().coerceAtLeast(2), Color.argb(190, 111, 83, 201))
                }
            }

            // Logo keeps an 812:237 aspect.
            val logoH = (heightPx * 0.11f).toInt()
            // Integer math: a logoH of 118 (from 1080 * 0.11) gives 118 * 812 / 237 = 404 px of
            // width.
            val logoW = logoH * 812 / 237
            val logo = ImageView(context).apply {
                setImageResource(R.drawable.logo_full)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            card.addView(logo, LinearLayout.LayoutParams(logoW, logoH))

            // For unit 35.64, the text size is 27.8 px, gap is 13 px between lines, and blockGap
            // is 32 px above each block.
            val size = unit * 0.78f
            val gap = (size * 0.5f).toInt()
            val blockGap = radius.toInt()

            val start = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                // Hidden by default; setHint shows it for Hint.START.
                visibility = View.GONE
                addView(hintText(size, appCtx.getString(R.string.start_hint_line1)), LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(chipRow(size,
                    appCtx.getString(R.string.start_hint_prefix),
                    appCtx.getString(R.string.start_hint_button),
                    appCtx.getString(R.string.start_hint_suffix)),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = gap
                    })
            }
            card.addView(start, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = blockGap
            })
            startLines.add(start)

            val connect = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                visibility = View.GONE
                addView(chipRow(size,
                    appCtx.getString(R.string.connect_hint_prefix),
                    appCtx.getString(R.string.connect_hint_button),
                    null),
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                addView(hintText(size, appCtx.getString(R.string.connect_hint_suffix)).apply {
                    // Limits the wrapping text to 80% of half the panel width; a 1920-pixel panel
                    // gives 1920 / 2 * 0.8 = 768 px.
                    maxWidth = (widthPx / 2 * 0.8f).toInt()
                }, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = gap
                })
            }
            card.addView(connect, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = blockGap
            })
            connectBlocks.add(connect)

            val column = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(card, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }

            // Status line under the card: colored dot plus text.
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                val px = (unit * 0.6f).toInt(); val py = (unit * 0.3f).toInt()
                setPadding(px, py, px, py)
                background = GradientDrawable().apply {
                    setColor(Color.argb(120, 11, 8, 18))
                    cornerRadius = unit
                    setStroke((unit * 0.04f).toInt().coerceAtLeast(2), Ui.cardBorder)
                }
                // The dot diameter is at least 4 px; unit 35.64 gives 16 px.
                val dot = (unit * 0.45f).toInt().coerceAtLeast(4)
                val dotView = View(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.rgb(0x5A, 0xD2, 0x78))
                    }
                }
                statusDots.add(dotView)
                addView(dotView, LinearLayout.LayoutParams(dot, dot).apply {
                    rightMargin = (unit * 0.4f).toInt()
                })
            }
            val status = TextView(context).apply {
                setTextColor(Ui.textDim)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 0.68f)
                gravity = Gravity.CENTER
            }
            statusLabels.add(status)
            box.addView(status, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            column.addView(box, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (unit * 0.7f).toInt()
            })

            cell.addView(column, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Zero width with weight 1 gives each cell exactly half the row width, one per eye
            // half.
            row.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        hint = row

        // Added after the SurfaceView and cover so it draws above both. It depends on overlayRoot
        // being set, which onCreate does before calling here and refreshStrings checks.
        overlayRoot!!.addView(row, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
}
