package com.evdadex.remote

import android.widget.SeekBar
import android.widget.TextView

/** A/V offset slider: 5 ms per step, centred on progress 100; only user drags update the session. */
class AvOffsetSeekListener(
    private val value: TextView,
    private val activity: MainActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(sb: SeekBar, p: Int, fromUser: Boolean) {
        // Progress 100 means no offset. Progress 0 gives -500 ms and 140 gives +200 ms.
        val offsetMs = (p - 100L) * 5L
        value.text = MainActivity.avOffsetRowLabel(activity, offsetMs)
        // Calls to setProgress from code only refresh the label.
        if (fromUser) Session.avOffsetMs = offsetMs
    }
    override fun onStartTrackingTouch(sb: SeekBar) {}
    override fun onStopTrackingTouch(sb: SeekBar) {}
}
